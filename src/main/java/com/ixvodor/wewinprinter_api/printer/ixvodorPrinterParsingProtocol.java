/*
 * Turns a raw printer status reply into a ResponseType and, for errors, one of the helper's error
 * codes. Checks run in a fixed order: empty or short replies, the error code in the low six bits
 * of byte 4, a label-name match for P30-series printers, the wait and resend bits of byte 4, then
 * a pause or exit state in byte 35. The first check that matches decides the result, and success
 * is returned only when none do.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.Locale;

public class ixvodorPrinterParsingProtocol {

    /**
     * May be null, in which case the label-name check is skipped.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    public enum ResponseType {
        wait,
        error,
        pause,
        resend,
        exit,
        success,
        resnull
    }

    /**
     * ixvodor Printer Parsing protocol
     * @param _operateHelper ixvodor Printer Operate Helper
     */
    public ixvodorPrinterParsingProtocol(ixvodorPrinterOperateHelper _operateHelper) {
        operateHelper = _operateHelper;
    }

    /**
     * Starts as success with code 0; reError is set non-zero only together with the error type.
     */
    public class ResponseResult {
        public ResponseType responseType = ResponseType.success;
        public int reError = 0;
    }

    /**
     * Get the Response Result
     * @param reByte raw response bytes from the printer
     * @return the parsed response result
     */
    public ResponseResult parsingResponseByteArray(byte[] reByte) {
        ResponseResult responseResult = new ResponseResult();

        if (reByte == null || reByte.length <= 0) {
            responseResult.responseType = ResponseType.resnull;
            return responseResult;
        }

        // A reply under 36 bytes is not parsed further. If it has at least 6 bytes and byte 3 is
        // 0x11 it counts as no response; otherwise the caller is told to resend.
        if (reByte.length < 36) {
            if (reByte.length >= 6 && reByte[3] == 0x11) {
                responseResult.responseType = ResponseType.resnull;
                return responseResult;
            } else {
                responseResult.responseType = ResponseType.resend;
                return responseResult;
            }
        }

        int reError = 0;
        // Masking with 0x3F keeps the wait and resend bits out of the code. 0 continues, 1 to 15
        // map to error constants, 16 returns exit with reError 0, and 17 to 63 give the
        // unknown-error code.
        switch (reByte[4] & 0x3F) {
            case 0:
                break;
            case 1:
                reError = ixvodorPrinterOperateHelper.Label_Input_Error;
                break;
            case 2:
                reError = ixvodorPrinterOperateHelper.EEPRom_Failed_Error;
                break;
            case 3:
                reError = ixvodorPrinterOperateHelper.Label_Over_Error;
                break;
            case 4:
                reError = ixvodorPrinterOperateHelper.Label_Fake_Error;
                break;
            case 5:
                reError = ixvodorPrinterOperateHelper.Label_Unlock_Error;
                break;
            case 6:
                reError = ixvodorPrinterOperateHelper.Switch_Not_In_Place_Error;
                break;
            case 7:
                reError = ixvodorPrinterOperateHelper.Security_Line_Fault_Error;
                break;
            case 8:
                reError = ixvodorPrinterOperateHelper.Print_Head_Overheating_Error;
                break;
            case 9:
                reError = ixvodorPrinterOperateHelper.Cutter_Error;
                break;
            case 10:
                reError = ixvodorPrinterOperateHelper.Ribbon_Fake_Error;
                break;
            case 11:
                reError = ixvodorPrinterOperateHelper.Printer_Busy_Error;
                break;
            case 12:
                reError = ixvodorPrinterOperateHelper.Adapter_Mismatch_Error;
                break;
            case 13:
                reError = ixvodorPrinterOperateHelper.Printer_Paper_Jam;
                break;
            case 14:
                reError = ixvodorPrinterOperateHelper.Printer_Closed_Or_Standby;
                break;
            case 15:
                reError = ixvodorPrinterOperateHelper.Label_Check_Error;
                break;
            case 16:
                responseResult.responseType = ResponseType.exit;
                return responseResult;
            default:
                reError = ixvodorPrinterOperateHelper.Printer_Unknow_Error;
                break;
        }
        responseResult.reError = reError;
        if (reError != 0) {
            responseResult.responseType = ResponseType.error;
            return responseResult;
        }

        if (operateHelper != null && ixvodorPrinterManager.IsP30SeriesPrinter(operateHelper.getPrinterName())) {
            // Bytes 20 to 33 hold the printer's label name. Zero padding becomes spaces so that
            // trim removes it.
            byte[] tempByteArray = new byte[14];
            byte tempByte = 0x00;
            for (int x = 0; x < tempByteArray.length; x++) {
                tempByte = reByte[20+x];
                if (tempByte == (byte) 0x00) {
                    tempByte = (byte) 0x20;
                }
                tempByteArray[x] = tempByte;
            }
            String printerLabelName = ixvodorPrinterByteHelper.Bytes2String(tempByteArray, "utf-8").toLowerCase(Locale.US).trim();
            String modelName = operateHelper.getLabelName().toLowerCase(Locale.US);
            // The check is skipped if either name is empty. When IsDDFAndP30SeriesPrinter accepts
            // the names and the model has a dash, the model is cut before its first dash.
            // Otherwise trailing characters are dropped until the last one is numeric per
            // isNumeric, a dash, f or t, so abcfxy becomes abcf. The names match if either is a
            // prefix of the other, and a model trimmed to nothing matches any label.
            if (!printerLabelName.isEmpty() && !modelName.isEmpty()) {
                if (ixvodorPrinterManager.IsDDFAndP30SeriesPrinter(operateHelper.getPrinterName(), printerLabelName) && modelName.contains("-")) {
                    modelName = modelName.substring(0, modelName.indexOf("-"));
                } else {
                    while (modelName.length() > 0) {
                        String lastChar = modelName.substring(modelName.length() - 1);
                        if (ixvodorPrinterCommonUtil.isNumeric(lastChar)) {
                            break;
                        } else if (lastChar.equals("-") || lastChar.equals("f") || lastChar.equals("t")) {
                            break;
                        }
                        modelName = modelName.substring(0, modelName.length() - 1);
                    }
                }

                if (!printerLabelName.startsWith(modelName) && !modelName.startsWith(printerLabelName)) {
                    responseResult.reError = ixvodorPrinterOperateHelper.Label_Template_Error;
                    responseResult.responseType = ResponseType.error;
                    return responseResult;
                }
            }
        }

        if (((reByte[4] & 0x80) >> 7) == 1) {
            // bit 7 of the status byte set: wait
            responseResult.responseType = ResponseType.wait;
            return responseResult;
        } else if (((reByte[4] & (byte) 0x40) >> 6) == 1) {
            // bit 6 of the status byte set: resend
            responseResult.responseType = ResponseType.resend;
            return responseResult;
        } else {
            // The top three bits of byte 35 give 0 to 7. 0x20 gives 1 and pause, 0x60 gives 3 and
            // exit, and other values, such as 0x40 giving 2, fall through to success.
            byte tempByte = (byte) ((reByte[35] & 0xFF) >> 5);
            if (tempByte == (byte) 1) {
                responseResult.responseType = ResponseType.pause;
                return responseResult;
            } else if (tempByte == (byte) 3) {
                responseResult.responseType = ResponseType.exit;
                return responseResult;
            }
        }
        responseResult.responseType = ResponseType.success;
        return responseResult;
    }

}
