/*
 * Turns a label description into UTF-8 XML bytes for the printer. The XML starts with an info
 * section: the label size scaled by the X and Y ratios, with the axes swapped for print directions
 * 1 and 3, plus the gap. A data section follows with one content entry per printable item: an
 * optional background image, then each block in list order. Text blocks are written as type 1
 * entries with font, style, size and text lines. Line, rectangle and image blocks are drawn into
 * bitmaps, rotated, Base64-encoded and written as type 6 entries. The builder reads the outer
 * object's background flag and bitmap and its direction and size getters.
 */
package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the label size and background state that the inner XML builder reads when it serialises a
 * label.
 */
class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener {
	private int labelWidth = 0;
	private int labelHeight = 0;
	/**
	 * When true, the XML builder will not continue until backgroundBitmap has been assigned.
	 */
	private boolean hasBackground = false;
	/**
	 * Read by the XML builder, which rotates a copy of it to the print direction; the bitmap
	 * itself is not recycled here.
	 */
	private Bitmap backgroundBitmap = null;
	private static String getMessage = "";

	/**
	 * Non-static inner class, so its builder reads the enclosing instance's fields and getters
	 * directly.
	 */
	class MyXmlDataArrayThread {
		/**
		 * Writes the whole document with one XmlSerializer into a StringWriter and returns its
		 * UTF-8 bytes. Any exception along the way is caught at the end, and the method then
		 * returns null instead of partial XML.
		 */
		private byte[] getXmlDataArray(ixvodorPrinterLabelParamHelper label_param, float Xratio, float Yratio) {
			int blockWidth, blockHeight, blockLeft, blockTop, blockInitialWidth, blockInitialHeight;
			int[] xyPoint = new int[2];
			byte[] reByteArray = null;
			// The platform line separator is written as text between tags, so the exact bytes
			// differ between platforms even when the structure is the same.
			String enterString = System.getProperty("line.separator");
			StringWriter writer = new StringWriter();

	        try {
	            XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", null);
                serializer.text(enterString);
                serializer.startTag(null, "label");
                serializer.text(enterString);

                serializer.startTag(null, "info");
                serializer.text(enterString);
                int dimension_width = 0;
                int dimension_height = 0;
                // Directions 1 and 3 are quarter turns, so the label's height becomes the printed
                // width. For example, a 40 by 30 label with both ratios at 8 gives width 240 and
                // height 320 in direction 1, and 320 by 240 in direction 0.
                if (getPrintDirect() == 1 || getPrintDirect() == 3) {
                	dimension_width = Integer.parseInt(String.valueOf(MathFloat(getLabelHeight() * Xratio, 0)));
                	dimension_height = Integer.parseInt(String.valueOf(MathFloat(getLabelWidth() * Yratio, 0)));
                } else {
                	dimension_width = Integer.parseInt(String.valueOf(MathFloat(getLabelWidth() * Xratio, 0)));
                	dimension_height = Integer.parseInt(String.valueOf(MathFloat(getLabelHeight() * Yratio, 0)));
                }
                serializer.startTag(null, "width");
                serializer.text(dimension_width + "");
                serializer.endTag(null, "width");
                serializer.text(enterString);
                serializer.startTag(null, "height");
                serializer.text(dimension_height + "");
                serializer.endTag(null, "height");
                serializer.text(enterString);
                serializer.startTag(null, "gap");
                // The gap value is written without being scaled by either ratio.
                serializer.text(getDdfGap() + "");
                serializer.endTag(null, "gap");
                serializer.text(enterString);
                serializer.endTag(null, "info");
                serializer.text(enterString);

                serializer.startTag(null, "data");
                serializer.text(enterString);
                // 添加背景图
				if(hasBackground){
					// Polls every 100 ms and only moves on once another thread has set
					// backgroundBitmap; interruptions are swallowed.
					while(backgroundBitmap==null)
					{
		                try { Thread.sleep(100); } catch (Exception e) { }
					}
		            int image_width = backgroundBitmap.getWidth();
		            int image_height = backgroundBitmap.getHeight();
		            Matrix matrix = new Matrix();
		            // Rotates by 90 degrees per direction step about the centre. The rotated
		            // copy's bounds swap for odd directions, so a 200 by 100 background becomes
		            // 100 by 200 in direction 1.
		            matrix.setRotate(90 * getPrintDirect(), image_width /2, image_height / 2);
		            Bitmap print_bitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, image_width, image_height, matrix, true);
		    		
	                serializer.startTag(null, "content");
	                serializer.text(enterString);
	                serializer.startTag(null, "type");
	                // Type 6 marks an image entry; the background always sits at the origin with
	                // the rotated bitmap's size.
	                serializer.text("6");
	                serializer.endTag(null, "type");
	                serializer.text(enterString);
	                serializer.startTag(null, "x");
	                serializer.text("0");
	                serializer.endTag(null, "x");
	                serializer.text(enterString);
	                serializer.startTag(null, "y");
	                serializer.text("0");
	                serializer.endTag(null, "y");
	                serializer.text(enterString);
	                serializer.startTag(null, "w");
	                serializer.text(print_bitmap.getWidth()+"");
	                serializer.endTag(null, "w");
	                serializer.text(enterString);
	                serializer.startTag(null, "h");
	                serializer.text(print_bitmap.getHeight()+"");
	                serializer.endTag(null, "h");
	                serializer.text(enterString);
	                serializer.startTag(null, "msg");
	                serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
	                serializer.endTag(null, "msg");
	                serializer.text(enterString);
	                serializer.endTag(null, "content");
	                serializer.text(enterString);
	        		// Frees the rotated copy once its Base64 text has been written.
	        		if (print_bitmap != null) { print_bitmap.recycle(); print_bitmap = null; }
				}
				//添加元素
                for (int i = 0; i < label_param.getBlockParamList().size(); i++) {
                	ixvodorPrinterBlockParamHelper block_param = label_param.getBlockParamList().get(i);
                	Paint mPaint = block_param.getPaint();
            		// Java float remainder keeps the sign, so -90 stays -90 rather than becoming
            		// 270.
            		float block_rotation = block_param.getRotation() % 360;
            		// Dividing by the scale multiple turns view measurements back into label units
            		// before the print ratios are applied.
            		float block_width = block_param.getWidth() / label_param.getScaleMultiple();
            		float block_height = block_param.getHeight() / label_param.getScaleMultiple();
            		float block_left = block_param.getLeft() / label_param.getScaleMultiple();
            		float block_top = block_param.getTop() / label_param.getScaleMultiple();
            		//对于文本视图，需要校正宽度
                    if (block_param.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
            			String[] tempStringList = block_param.getBlockTextParamList();
            			// Text blocks with a null or empty line array are skipped entirely and
            			// produce no content entry.
            			if (tempStringList == null || tempStringList.length <= 0) {
            				continue;
            			}
            			for (String tempText : tempStringList) {
							float tempWidth = mPaint.measureText(tempText);
							if (tempWidth > block_width) {
								block_width = tempWidth;
							}
						}
            		}
                	
                	
                	// Five units of margin are added after rounding. The padded but unscaled size
                	// is kept in blockInitialWidth and blockInitialHeight for drawing and for
                	// counting text lines.
                	blockWidth = Integer.parseInt(String.valueOf(MathFloat(block_width, 0)))+5;
    	        	blockHeight = Integer.parseInt(String.valueOf(MathFloat(block_height, 0)))+5;
    	        	blockInitialWidth = blockWidth;
    	        	blockInitialHeight = blockHeight;
    	        	blockLeft = Integer.parseInt(String.valueOf(MathFloat(block_left, 0)));
    	        	blockTop = Integer.parseInt(String.valueOf(MathFloat(block_top, 0)));
    	        	
    	        	// In directions 1 and 3 the label's horizontal axis maps onto the printer's
    	        	// vertical one, so left takes Yratio and top takes Xratio.
    	        	if(getPrintDirect() == 1 || getPrintDirect() == 3)
    	        	{
    					blockLeft = Integer.parseInt(String.valueOf(MathFloat(blockLeft * Yratio, 0)));
    					blockTop = Integer.parseInt(String.valueOf(MathFloat(blockTop * Xratio, 0)));
    	        	}
    	        	else
    	        	{
    					blockLeft = Integer.parseInt(String.valueOf(MathFloat(blockLeft * Xratio, 0)));
    					blockTop = Integer.parseInt(String.valueOf(MathFloat(blockTop * Yratio, 0)));
    	        	}
		            // The ratios swap when the block's own rotation plus the direction comes to a
		            // quarter or three-quarter turn. Rotation 0 in direction 1 gives 90, so width
		            // is scaled by Yratio. Rotation 90 in direction 1 gives 180, so width is
		            // scaled by Xratio.
		            if(((block_rotation+90*getPrintDirect())%360)==90f || ((block_rotation+90*getPrintDirect())%360)==270f)
		            {
    					blockWidth = Integer.parseInt(String.valueOf(MathFloat(blockWidth * Yratio, 0)));
    					blockHeight = Integer.parseInt(String.valueOf(MathFloat(blockHeight * Xratio, 0)));
		            }
		            else
		            {
						blockWidth = Integer.parseInt(String.valueOf(MathFloat(blockWidth * Xratio, 0)));
						blockHeight = Integer.parseInt(String.valueOf(MathFloat(blockHeight * Yratio, 0)));
		            }
            		
		            // 按打印方向换算元素左上角坐标
		            int[] xy1 = new int[] { blockLeft, blockTop };
            		// Each candidate is the block's top-left corner mapped into the rotated label
            		// frame. For direction 2, with a 320 by 240 label, left 20, top 10, width 100,
            		// height 50 and no rotation, xy3 is (200, 180). Only the block's own rotation
            		// decides whether width and height trade places here.
            		int[] xy2 = new int[] { blockTop, dimension_height - blockLeft -(block_rotation==90f || block_rotation==270f?blockHeight:blockWidth) };
            		int[] xy3 = new int[] { dimension_width - blockLeft -(block_rotation==90f || block_rotation==270f?blockHeight:blockWidth), dimension_height - blockTop -(block_rotation==90f || block_rotation==270f?blockWidth:blockHeight) };
            		int[] xy4 = new int[] { dimension_width - blockTop -(block_rotation==90f || block_rotation==270f?blockWidth:blockHeight), blockLeft };
            		// Direction 1 uses xy4, 2 uses xy3, 3 uses xy2, and any other value, including
            		// 0, keeps the unrotated corner.
            		switch(getPrintDirect())
            		{
            		case 1:
            			xyPoint = xy4;
            			break;
            		case 2:
            			xyPoint = xy3;
            			break;
            		case 3:
            			xyPoint = xy2;
            			break;
            			default:
            				xyPoint = xy1;
            		}

	            	if (block_param.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
	            		if (block_param.getBlockTextParamList() == null) {
							continue;
	            		}
    					// The sum is cast to int and then divided by 90 in integer arithmetic,
    					// giving quarter turns: 0 in direction 1 gives 1, and 180 in direction 3
    					// gives 450/90 = 5. A 45 degree block in direction 1 gives 135/90 = 1.
    					int rotation = (int) (block_rotation + 90 * getPrintDirect())/90;
    					float contentLeft = xyPoint[0];
    					float contentTop = xyPoint[1];
	    	            serializer.startTag(null, "content");
	    	            serializer.text(enterString);
	    	            serializer.startTag(null, "type");
	    	            serializer.text("1");
	    	            serializer.endTag(null, "type");
	    	            serializer.text(enterString);
	    	            serializer.startTag(null, "x");
	    	            // x and y come from float variables, so they are written with a decimal
	    	            // part such as "200.0", unlike the integer w and h.
	    	            serializer.text(contentLeft+"");
	    	            serializer.endTag(null, "x");
	    	            serializer.text(enterString);
	    	            serializer.startTag(null, "y");
	    	            serializer.text(contentTop+"");
	    	            serializer.endTag(null, "y");
	    	            serializer.text(enterString);
	    	            serializer.startTag(null, "w");
	    	            serializer.text(blockWidth+"");
	    	            serializer.endTag(null, "w");
	    	            serializer.text(enterString);
	    	            serializer.startTag(null, "h");
	    	            serializer.text(blockHeight+"");
	    	            serializer.endTag(null, "h");
	    	            serializer.text(enterString);
	    	            serializer.startTag(null, "center");
	    	            // Alignment codes are 2 for centre, 3 for right, and 1 for left or any
	    	            // other alignment.
	    	            switch (block_param.getPaintTextAlign()) {
	    				case CENTER:
	    		            serializer.text("2");
	    					break;
	    				case RIGHT:
	    		            serializer.text("3");
	    					break;
	    				default:
	    		            serializer.text("1");
	    					break;
	    				}
	    	            serializer.endTag(null, "center");
	    	            serializer.text(enterString);
	    	            // 分割出字体名称
		                String fontPath = block_param.getPaintFontPath();
		                ixvodorPrinterTTFAttributesParser ttfParser = new ixvodorPrinterTTFAttributesParser();
		                // The font name comes from the font file's own attributes where the parser
		                // finds one. Otherwise the path is searched for known substrings, checked
		                // in this order, and code 3 is the fallback.
		                ttfParser.parse(fontPath);
		                String fontName = ttfParser.getFontName();
		                if(fontName == null || fontName.isEmpty()) {
			                if (fontPath.indexOf("songti") >= 0) {
			                    fontName = "1";
			                } else if (fontPath.indexOf("fzxh") >= 0) {
			                	fontName = "2";
			                } else if (fontPath.indexOf("heiti") >= 0) {
			                    fontName = "3";
			                } else if (fontPath.indexOf("huakangshaonv") >= 0) {
			                    fontName = "4";
			                }else {
			                    fontName = "3";
			                }
		                }
	    	            serializer.startTag(null, "fontName");
	    	            serializer.text(fontName);
	    	            serializer.endTag(null, "fontName");
	    	            serializer.text(enterString);
	    	            serializer.startTag(null, "style");
	    				// Style codes are 0 for plain, 1 for bold, 2 for italic and 3 for both.
	    				if (block_param.getPaintTextBold() && !block_param.getPaintTextItalic()) {
	    		            serializer.text("1");
	    				} else if (!block_param.getPaintTextBold() && block_param.getPaintTextItalic()) {
	    		            serializer.text("2");
	    				} else if (block_param.getPaintTextBold() && block_param.getPaintTextItalic()) {
	    		            serializer.text("3");
	    				}else{
	    		            serializer.text("0");
	    				}
	    	            serializer.endTag(null, "style");
	    	            serializer.text(enterString);
	    	            serializer.startTag(null, "size");
	    	            // Text height lies along the printer's x axis in directions 1 and 3, so
	    	            // the paint size is scaled by Xratio there and by Yratio otherwise.
	    	            serializer.text((mPaint.getTextSize() * (getPrintDirect() == 1 || getPrintDirect() == 3 ? Xratio : Yratio))+"");
	    	            serializer.endTag(null, "size");
	    	            serializer.text(enterString);
		            	serializer.startTag(null, "rotation");
		            	serializer.text(rotation+"");
		            	serializer.endTag(null, "rotation");
		            	serializer.text(enterString);
			    		//处理文本行数限制(自动行数限制代码)
						Paint.FontMetrics fm = mPaint.getFontMetrics();
						// Counts how many lines fit in the padded, unscaled height. A 65-unit
						// block with a 30-unit line height gives round(2.17) = 2. The count is
						// then clamped to at least 1 and at most the number of lines supplied.
						int totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading));
						if (totalLine < 1) {
							totalLine = 1;
						}
						if(totalLine>block_param.getBlockTextParamList().length)
						{
							totalLine = block_param.getBlockTextParamList().length;
						}
						String textString = "";
                        // Null or empty lines inside the counted range are dropped but still use
                        // up a slot, so fewer lines may be printed. The kept lines are joined with
                        // CRLF.
                        for(int x=0;x<totalLine;x++){
				            String tempText = block_param.getBlockTextParamList()[x];
				            if(tempText!=null&&!tempText.isEmpty()){
					            if(!textString.isEmpty()) {
						            textString += "\r\n";
					            }
				                textString += tempText;
				            }
				        }
	    	            serializer.startTag(null, "msg");
	    	            serializer.text(textString);
	    	            serializer.endTag(null, "msg");
	    	            serializer.text(enterString);
	    	            serializer.endTag(null, "content");
	    	            serializer.text(enterString);
	            	}
            	
	            	// Matches any view type whose enum name ends in "line", which includes
	            	// rectangle_line.
	            	if (block_param.getViewType().toString().endsWith("line")) {
						// The bitmap takes the ratio-scaled size while the canvas is scaled by the
						// same ratios, so the path below is laid out in unscaled label units.
						Bitmap print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(print_bitmap);
						if(getPrintDirect()==1 || getPrintDirect()==3)
						{
							canvas.scale(Yratio, Xratio);
						}
						else
						{
							canvas.scale(Xratio, Yratio);
						}
						Paint linePaint = new Paint();
						linePaint.setStrokeWidth(block_param.getLineWidth());
						linePaint.setAntiAlias(true);
						linePaint.setStyle(Paint.Style.STROKE);
						boolean drawImageSuccess = true;
						try {
							// Offsetting by half the stroke width keeps the stroke inside the
							// bitmap instead of half of it falling off the top edge.
							float offsetLength = block_param.getLineWidth() / 2f;
							float contentLeft = 0 ;
							float contentTop = offsetLength;
							Path mPath = new Path();
							// The rectangle is traced as a closed outline inside the padded
							// unscaled size. Other line types draw one horizontal stroke along the
							// top.
							if (block_param.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
								mPath.moveTo(contentLeft, contentTop);
								mPath.lineTo(contentLeft + blockInitialWidth - offsetLength, contentTop);
								mPath.lineTo(contentLeft + blockInitialWidth - offsetLength, contentTop + blockInitialHeight - offsetLength * 2);
								mPath.lineTo(contentLeft + offsetLength, contentTop + blockInitialHeight - offsetLength * 2);
								mPath.lineTo(contentLeft + offsetLength, contentTop);
							} else {
								mPath.moveTo(contentLeft,  contentTop);
								mPath.lineTo(contentLeft + blockWidth, contentTop);
							}
							canvas.drawPath(mPath, linePaint);
						} catch (Exception ex) {
							System.out.println("重写线、线框至图片异常，原因："+ ex.toString());
							drawImageSuccess = false;
						}
						if (drawImageSuccess) {
							Matrix matrix = new Matrix();
							// Turns the bitmap by the print direction plus the block's rotation
							// about its centre. The result's bounds grow to fit, so the w and h
							// written below can differ from blockWidth and blockHeight.
							matrix.setRotate(90 * getPrintDirect() + block_rotation, print_bitmap.getWidth() /2, print_bitmap.getHeight() /2);
							print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), matrix, true);
					        serializer.startTag(null, "content");
					        serializer.text(enterString);
					        serializer.startTag(null, "type");
					        serializer.text("6");
					        serializer.endTag(null, "type");
					        serializer.text(enterString);
					        serializer.startTag(null, "x");
					        serializer.text(xyPoint[0]+"");
					        serializer.endTag(null, "x");
					        serializer.text(enterString);
					        serializer.startTag(null, "y");
					        serializer.text(xyPoint[1]+"");
					        serializer.endTag(null, "y");
					        serializer.text(enterString);
					        serializer.startTag(null, "w");
					        serializer.text(print_bitmap.getWidth()+"");
					        serializer.endTag(null, "w");
					        serializer.text(enterString);
					        serializer.startTag(null, "h");
					        serializer.text(print_bitmap.getHeight()+"");
					        serializer.endTag(null, "h");
					        serializer.text(enterString);
					        serializer.startTag(null, "msg");
					        serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
					        serializer.endTag(null, "msg");
					        serializer.text(enterString);
					        serializer.endTag(null, "content");
					        serializer.text(enterString);
					        
					        
				    		// Frees the rotated bitmap once it has been encoded into the XML.
				    		if (print_bitmap != null) { print_bitmap.recycle(); print_bitmap = null; }
						}
	            	}

                    // Image blocks without a bitmap are skipped and add no entry.
                    if (block_param.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
	            		Bitmap show_Img = block_param.getBitmap();
						if (show_Img != null) {
							Bitmap print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(print_bitmap);
							if(getPrintDirect()==1 || getPrintDirect()==3)
							{
								canvas.scale(Yratio, Xratio);
							}
							else
							{
								canvas.scale(Xratio, Yratio);
							}
							Paint imgPaint = new Paint();
							imgPaint.setStrokeWidth(1);
							imgPaint.setAntiAlias(true);
							imgPaint.setStyle(Paint.Style.FILL);
							boolean drawImageSuccess = true;
							try {
								float blockScaleWidth = block_param.getWidthScale();
								float blockScaleHeight = block_param.getHeightScale();
								Matrix matrix_reset = new Matrix();
								// The image is scaled by the block's stored scale factors divided
								// by the scale multiple.
								matrix_reset.postScale(blockScaleWidth / label_param.getScaleMultiple(), blockScaleHeight / label_param.getScaleMultiple());
								// Centres the source image in the padded block. A 105-unit block
								// holding a 200-pixel image at scale multiple 2 gets an offset of
								// (105 - 100) / 2 = 2.5.
								float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / label_param.getScaleMultiple()) / 2f;
								float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / label_param.getScaleMultiple()) / 2f;
								matrix_reset.postTranslate(bitmapMoveX, bitmapMoveY);
								
								canvas.drawBitmap(show_Img, matrix_reset, imgPaint);
								
								matrix_reset.postTranslate(-bitmapMoveX, -bitmapMoveY);
							} catch (Exception ex) {
								System.out.println("重写图像至图片异常，原因："+ ex.toString());
								drawImageSuccess = false;
							} finally {
								// Runs even when drawing fails, so the bitmap returned by
								// getBitmap is always recycled once this block is processed.
								if (show_Img != null) { show_Img.recycle(); show_Img = null;}
							}

							if (drawImageSuccess) {
								Matrix matrix = new Matrix();
								// Same rotation and encoding as for line blocks: direction plus
								// block rotation, about the bitmap's centre.
								matrix.setRotate(90 * getPrintDirect() + block_rotation, print_bitmap.getWidth() /2, print_bitmap.getHeight() /2);
								print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), matrix, true);
						        serializer.startTag(null, "content");
						        serializer.text(enterString);
						        serializer.startTag(null, "type");
						        serializer.text("6");
						        serializer.endTag(null, "type");
						        serializer.text(enterString);
						        serializer.startTag(null, "x");
						        serializer.text(xyPoint[0]+"");
						        serializer.endTag(null, "x");
						        serializer.text(enterString);
						        serializer.startTag(null, "y");
						        serializer.text(xyPoint[1]+"");
						        serializer.endTag(null, "y");
						        serializer.text(enterString);
						        serializer.startTag(null, "w");
						        serializer.text(print_bitmap.getWidth()+"");
						        serializer.endTag(null, "w");
						        serializer.text(enterString);
						        serializer.startTag(null, "h");
						        serializer.text(print_bitmap.getHeight()+"");
						        serializer.endTag(null, "h");
						        serializer.text(enterString);
						        serializer.startTag(null, "msg");
						        serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
						        serializer.endTag(null, "msg");
						        serializer.text(enterString);
						        serializer.endTag(null, "content");
						        serializer.text(enterString);
						        
						        
					    		// Frees the rotated image bitmap after its Base64 text is written.
					    		if (print_bitmap != null) { print_bitmap.recycle(); print_bitmap = null; }
							}
						}
                    }
                }
                // Closes the data and label elements in reverse order of opening, so the document
                // stays well formed.
                serializer.endTag(null, "data");
                serializer.text(enterString);

                serializer.endTag(null, "label");
                serializer.endDocument();

                serializer.flush();
                // Encoded as UTF-8 to match the encoding declared in startDocument.
                reByteArray = writer.toString().getBytes("UTF-8");
            } catch(Exception ex) {
            	// Only the exception message is printed, and reByteArray stays null, so callers
            	// must handle a null result.
            	System.out.println("生成标签Xml内容异常，原因："+ ex.getMessage());
            }
			// Returns the complete document bytes, or null when any step failed.
			return reByteArray;
		}
	}
}
