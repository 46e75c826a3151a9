/*
 * Imports personnel rows from the first sheet of an uploaded legacy .xls workbook into
 * SYS_Personnel records, using the Hibernate session from the context. It also returns the blank
 * import template as bytes. execute dispatches on the request's cmd value, and parse makes two
 * passes over rows 1 to last. The first pass only runs parseRow, which converts the first 16 cells
 * of a row and records dictionary, date and required-field problems in errorMap. Only when that
 * pass finds no problem does the second pass parse every row again and save it. errorMap is
 * cleared when each parse starts, and parseRow clears and refills the shared list on every call.
 */
package ctd.service.configure;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.resource.ResourceCenter;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * 解析excel文件
 */

public class ParseExcel extends DBService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParseExcel.class);

    // excel列的错误信息集合
    private Map<Integer, List<String>> errorMap = new HashMap<Integer, List<String>>();
    private DictionaryController dicLoader = null;
    public ParseExcel(){
        dicLoader = DictionaryController.instance();
        this.transactionSupport = true;
    }
    /**
     * parseRow clears and returns this same list on every call. A list returned earlier therefore
     * changes as soon as the next row is parsed.
     */
    private List<Object> list = new ArrayList<Object>();

    /**
     * Fetches the column's list or creates one, then appends the message and stores the list back.
     * Messages keep their insertion order, and a repeated message is added again.
     */
    private void putErrorInfo(int column, String msg) {
        List<String> errorList = errorMap.get(column);
        if (errorList == null) {
            errorList = new ArrayList<String>();
        }
        errorList.add(msg);
        errorMap.put(column, errorList);
    }

    /**
     * Converts the first 16 cells of a row into list positions 0 to 15, so position k always
     * matches column k+1. Dictionary columns are swapped for their keys and the birthday becomes a
     * Date. A cell that fails a check is logged in errorMap and usually set to null. A null row
     * returns an empty list.
     */
    @SuppressWarnings("deprecation")
    private List<Object> parseRow(HSSFRow row) throws ControllerException {
        list.clear();
        if (null != row) {
            for (int k = 0; k < 16; k++) {
                HSSFCell cell = row.getCell(k);
                // A missing cell still adds a null so later indexes stay aligned. For example, a
                // missing name cell in sheet row index 4 records "row 5, column 3" under key 3.
                if (cell == null) {
                    list.add(null);
                    if (k == 2 || k == 5) {
                        putErrorInfo(k + 1, (k == 2 ? "人员姓名不能为空,行号:" : "身份证号码不能为空。行号:")
                                + (row.getRowNum() + 1) + ",列号:" + (k + 1));
                    }
                }
                if (null != cell) {
                    switch (cell.getCellType()) {
                    case HSSFCell.CELL_TYPE_NUMERIC:
                        // The cast truncates the fraction, so 3.7 becomes "3". A large ID number
                        // typed as a number comes back as its whole digits.
                        list.add(String.valueOf((long) cell.getNumericCellValue()));
                        break;
                    case HSSFCell.CELL_TYPE_STRING:
                        list.add(cell.getStringCellValue());
                        break;
                    case HSSFCell.CELL_TYPE_FORMULA:
                        // Stores the formula text, such as "A1+B1", not its computed result.
                        list.add(cell.getCellFormula());
                        break;
                    case HSSFCell.CELL_TYPE_BLANK:
                        list.add(null);
                        break;
                    case HSSFCell.CELL_TYPE_BOOLEAN:
                        list.add(cell.getBooleanCellValue());
                        break;
                    case HSSFCell.CELL_TYPE_ERROR:
                        list.add(null);
                        break;

                    default:
                        list.add(null);
                        break;
                    }
                    // Only cells that produced a value are checked against dictionaries or parsed
                    // as dates. Blank, error and unknown cell types go to the else branch below.
                    if (list.get(k) != null) {
                        List<String> key = null;
                        switch (k) {
                            /* 判断单元格内容是否存在于字典中 */
                        case 3:

                            // getKey looks up the keys whose text matches the cell. The first
                            // match replaces the display text, so the saved record holds the key.
                            // With no match, the column gets an error and the value becomes null.
                            key = ((Dictionary) dicLoader.get("platform.reg.dictionary.gender"))
                                    .getKey((String) list.get(k));
                            if (key.size() > 0) {
                                list.set(k, key.get(0));
                            } else {
                                putErrorInfo(
                                    cell.getColumnIndex() + 1,
                                    "单元格内容[" + (String) list.get(k)
                                            + "]不符合字典内容,行号:" + (cell.getRowIndex() + 1)
                                            + ",列号:" + (cell.getColumnIndex() + 1));
                                list.set(k, null);
                            }
                            break;

                        /* 判断字符串是否是日期格式 */
                        case 4:
                            try {
                                // Chinese date text is turned into ISO form. For example,
                                // "1963年02月15日" becomes "1963-02-15" and parses to that date.
                                String birthday =
                                        ((String) list.get(4)).replace("年", "-")
                                                .replace("月", "-").replace("日", "");
                                // Text that does not fit the pattern, such as the digits "23422"
                                // left by a numeric cell, throws here and is reported with the
                                // expected format.
                                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(birthday);
                                list.set(k, date);
                            } catch (Exception e) {
                                putErrorInfo(
                                    cell.getColumnIndex() + 1,
                                    "日期[" + (String) list.get(k)
                                            + "]不符合格式,请用文本格式保存日期，正确格式如：1963年02月15日。行号:"
                                            + (cell.getRowIndex() + 1) + ",列号:"
                                            + (cell.getColumnIndex() + 1));
                                list.set(k, null);
                            }
                            break;
                        // Columns 9, 10, 12 and 13 follow the same lookup-or-error pattern as
                        // gender, each against its own dictionary.
                        case 8:
                            key = ((Dictionary) dicLoader.get("platform.reg.dictionary.majortype"))
                                    .getKey((String) list.get(k));
                            if (key.size() > 0) {
                                list.set(k, key.get(0));
                            } else {
                                putErrorInfo(
                                    cell.getColumnIndex() + 1,
                                    "单元格内容[" + (String) list.get(k)
                                            + "]不符合字典内容,行号:" + (cell.getRowIndex() + 1)
                                            + ",列号:" + (cell.getColumnIndex() + 1));
                                list.set(k, null);
                            }
                            break;
                        case 9:
                            key =
                                    ((Dictionary) dicLoader
                                            .get("platform.reg.dictionary.operationtype"))
                                            .getKey((String) list.get(k));
                            if (key.size() > 0) {
                                list.set(k, key.get(0));
                            } else {
                                putErrorInfo(
                                    cell.getColumnIndex() + 1,
                                    "单元格内容[" + (String) list.get(k)
                                            + "]不符合字典内容,行号:" + (cell.getRowIndex() + 1)
                                            + ",列号:" + (cell.getColumnIndex() + 1));
                                list.set(k, null);
                            }
                            break;
                        case 11:
                            key =
                                    ((Dictionary) dicLoader
                                            .get("platform.reg.dictionary.organizationDic"))
                                            .getKey((String) list.get(k));
                            if (key.size() > 0) {
                                list.set(k, key.get(0));
                            } else {
                                putErrorInfo(
                                    cell.getColumnIndex() + 1,
                                    "单元格内容[" + (String) list.get(k)
                                            + "]不符合字典内容,行号:" + (cell.getRowIndex() + 1)
                                            + ",列号:" + (cell.getColumnIndex() + 1));
                                list.set(k, null);
                            }
                            break;
                        case 12:
                            key =
                                    ((Dictionary) dicLoader
                                            .get("platform.reg.dictionary.majorqualify"))
                                            .getKey((String) list.get(k));
                            if (key.size() > 0) {
                                list.set(k, key.get(0));
                            } else {
                                putErrorInfo(
                                    cell.getColumnIndex() + 1,
                                    "单元格内容[" + (String) list.get(k)
                                            + "]不符合字典内容,行号:" + (cell.getRowIndex() + 1)
                                            + ",列号:" + (cell.getColumnIndex() + 1));
                                list.set(k, null);
                            }
                            break;
                        }
                    }/* 判断职工姓名是否为空 */
                    else {
                        // This branch is reached when the cell exists but its value is null, such
                        // as a blank cell. That makes an empty name or ID cell an error, just like
                        // a missing one.
                        if (k == 2) {
                            String personName = S.obj2String(list.get(2));
                            if (StringUtils.isEmpty(personName)) {
                                putErrorInfo(
                                    cell.getColumnIndex() + 1,
                                    "人员姓名不能为空,行号:" + (cell.getRowIndex() + 1)
                                            + ",列号:" + (cell.getColumnIndex() + 1));
                                list.set(k, null);
                            }
                        }
                        if (k == 5) {
                            String cardNum = (String) list.get(k);
                            if (StringUtils.isEmpty(cardNum)) {
                                putErrorInfo(
                                    cell.getColumnIndex() + 1, "身份证号码不能为空。行号:"
                                            + (cell.getRowIndex() + 1) + ",列号:"
                                            + (cell.getColumnIndex() + 1));
                            }

                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx)
            throws ctd.service.core.ServiceException {
        // The parse and downLoadTemplet checks come before the empty check. An empty cmd matches
        // neither and gets code 401, while an unknown non-empty cmd leaves res untouched.
        String cmd = S.obj2String(req.get("cmd"));
        if(cmd.equals("parse")){
            parse(req,res,ctx);
            return;
        }
        if(cmd.equals("downLoadTemplet")){
            downLoadTemplet(req,res,ctx);
            return;
        }
        if (StringUtils.isEmpty(cmd)) {
            res.put("code", 401);
            res.put("msg", "OPMissing");
            return;
        }
    }


    @SuppressWarnings({ "unchecked", "deprecation", "unused" })
    private void parse(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ctd.service.core.ServiceException {
        // Clears errors left in this instance by the previous call, so each upload is judged only
        // on its own rows.
        errorMap.clear();
        String fileName = (String) req.get("file");
        // 只保留文件名，防止路径穿越
        if (fileName != null) {
            fileName = new File(fileName).getName();
        }
        // 获取request
        HttpServletRequest request =
                (HttpServletRequest) ContextUtils.get("$httpRequest");
        // The bare file name is resolved inside the web app's /temp folder. For example,
        // "../../a.xls" becomes "a.xls", so the path is <webroot>/temp/a.xls.
        String path = request.getRealPath("/temp" + File.separator + fileName);
        File f = new File(path);
        // The session is taken from the service context rather than opened here. Every save in
        // this call goes through it.
        Session ss = (Session) ctx.get("$dbSession");
        try {
            FileInputStream is = new FileInputStream(f);
            HSSFWorkbook wbs = new HSSFWorkbook(is);
            HSSFSheet childSheet = wbs.getSheetAt(0);
            // Row index 0 is the header row, so scanning starts at 1. This pass is for validation
            // only, and its parsed values are thrown away.
            for (int j = 1; j <= childSheet.getLastRowNum(); j++) {
                HSSFRow row = childSheet.getRow(j);
                list = parseRow(row);
            }
            // 存在错误信息，抛异常回滚
            if (errorMap.size() > 0) {
                res.put("errorInfo", errorMap);
                throw new ctd.service.core.ServiceException(502, "导入数据失败");
            }

            // Reached only when the first pass found no errors. Each row is parsed again, so
            // dictionary keys and dates are rebuilt before saving.
            for (int j = 1; j <= childSheet.getLastRowNum(); j++) {
                HSSFRow row = childSheet.getRow(j);
                if (row == null) {
                    continue;
                }
                list = parseRow(row);
                Map<String, Object> record = new HashMap<String, Object>();
                // Looks for a person with the same ID card number. If one is found, that result
                // map is reused and its fields are overwritten, instead of building a new map.
                Query q = ss.createQuery("from SYS_Personnel where cardnum=?");
                q.setString(0, (String) list.get(5));
                List<Map<String, Object>> records = q.list();
                if (records.size() > 0) {
                    record = records.get(0);
                }

                // The ID card number also serves as personId, so the same number always maps to
                // the same id.
                record.put("personId", (String) list.get(5));// 身份证号替代
                record.put("personName", S.obj2String(list.get(2)));
                record.put("gender", (String) list.get(3));
                // These fields get fixed defaults on every import and overwrite any values an
                // existing record had.
                record.put("cardtype", "01");
                // The birthday is null when the cell was missing or blank, and then the key is not
                // set. A reused record keeps its old birthday.
                if (list.get(4) != null) {
                    Date birthday = (Date) list.get(4);
                    record.put("birthday", birthday);
                }
                record.put("cardnum", (String) list.get(5));
                record.put("certificatenum", (String) list.get(7));
                record.put("majortype", (String) list.get(8));
                record.put("operationtype", (String) list.get(9));
                record.put("organizCode", (String) list.get(11));
                record.put("majorqualify", (String) list.get(12));
                record.put("isexpert", 0);
                record.put("prescriberight", "0");
                record.put("iscancel", 0);
                record.put("narcoticright", "0");
                record.put("psychotropicright", "0");
                record.put("logoff", "0");
                record.put("lastModifyDate", new Date());
                ss.save("SYS_Personnel", record);
                // Every 50th sheet row flushes pending saves and empties the session cache, which
                // keeps memory from growing on large sheets. The modulo uses the sheet row index,
                // so flushes happen at rows 50, 100 and so on.
                if (j % 50 == 0) {
                    ss.flush();
                    ss.clear();
                }
            }

            // 存在错误信息，抛异常回滚
            if (errorMap.size() > 0) {
                res.put("errorInfo", errorMap);
                throw new ctd.service.core.ServiceException(502, "导入数据失败");
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // POI throws this message when the file is not a proper 97-2003 workbook, so the user
            // is told to re-save it in that format.
            if ("Found EOFRecord before WindowTwoRecord was encountered".equals(
                e.getMessage())) {
                List<String> list = new ArrayList<String>();
                list.add("文件加载错误,请重新用excel另存为一份“97-2003工作簿”再尝试");
                errorMap.put(0, list);
                res.put("errorInfo", errorMap);
            } else {
                // The validation exceptions thrown above are also caught here. In that case
                // errorMap already holds the column messages and is left as it is. Only an error
                // with no messages gets the generic "unknown system error" entry.
                if (errorMap.size() == 0) {
                    List<String> list = new ArrayList<String>();
                    list.add("系统未知错误");
                    errorMap.put(0, list);
                    res.put("errorInfo", errorMap);
                }
            }
            throw new ctd.service.core.ServiceException(502, "导入数据失败");
        } finally
        {
            // Runs on success and on every failure, so the uploaded temp file never outlives the
            // request.
            f.delete();
        }
    }
    /**
     * Reads the template from the classpath into memory and returns it as a byte array under
     * "data". On any failure the error is only logged, and res gets no "data" key.
     */
    public void downLoadTemplet(Map<String, Object> req,Map<String, Object> res,Context ctx){
        try {
            Resource r =
                    ResourceCenter.load(
                        "classpath:",
                        "platform/reg/client/resources/PersonTemplet.xls");
            InputStream in = new BufferedInputStream(new FileInputStream(r.getFile()));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] data = new byte[2048];
            int count = -1;
            // read returns -1 at end of stream. Each chunk writes only count bytes, so a last
            // partial chunk adds no stale bytes from the 2048-byte buffer.
            while ((count = in.read(data, 0, 2048)) != -1){
                outStream.write(data, 0, count);
            }
            res.put("data", outStream.toByteArray());
        }
        catch (Exception e){
            LOGGER.error("download peseron Templet error!", e);
        }
    }
}
