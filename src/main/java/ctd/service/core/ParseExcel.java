/*
 * Imports a personnel spreadsheet. execute reads the first sheet of an uploaded old-format Excel
 * workbook from the temp directory and turns each row after the header into a list of cell values
 * with parseRow. It then writes one SYS_Personnel record per row through the Hibernate session
 * taken from the context. Every row is parsed twice: the first pass only collects validation
 * errors, and nothing is stored if any error was found. parseRow and execute share the list and
 * errorMap fields, so concurrent imports on one instance would mix their data; errorMap is cleared
 * at the start of each execute and handed to the caller under "errorInfo" on failure.
 */
package ctd.service.core;

import ctd.dictionary.Dictionaries;
import ctd.service.dao.DBService;
import ctd.servlet.SystemInitialize;
import ctd.util.context.Context;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.hibernate.Query;
import org.hibernate.Session;

public class ParseExcel extends DBService {
 /**
  * Validation messages grouped by 1-based column number; key 0 holds the file-level message set in
  * execute's catch block.
  */
 private Map<Integer, List<String>> errorMap = new HashMap<Integer, List<String>>();
 private Dictionaries dicLoader;
 public ParseExcel() {
    // The dictionary registry is fetched once here and used by parseRow to map displayed texts to
    // stored codes.
    this.dicLoader = Dictionaries.instance();
    this.transactionSupport = true;
}

 /**
  * Reused row buffer: parseRow clears and refills it, so a returned list is only valid until the
  * next parseRow call.
  */
 private List<Object> list = new ArrayList<Object>();

 /**
  * Appends msg to the column's message list, creating the list on first use, so errors from
  * different rows of the same column accumulate under one key.
  */
 private void putErrorInfo(int column,String msg){
  List<String>  errorList =  errorMap.get(column);
     if(errorList == null){
        errorList = new ArrayList<String>();
     }
     errorList.add(msg);
     errorMap.put(column,errorList);
 }
 //解析一行数据
    private List<Object> parseRow(HSSFRow row){
         //清空之前的
      this.list.clear();
      // A null row returns an empty list and records no error.
      if( null != row ){
         //解析一行各个单元格的值
         for(int i=0;i<16;i++){
          // Indexes 0 to 15 are read and each pass of the loop adds exactly one entry, so for a
          // non-null row the list always holds 16 values and index i matches column i+1 in the
          // messages.
          HSSFCell cell = row.getCell(i);
           if(cell == null ){
              list.add(null);
              // Column 6 (index 5) holds the ID card number, which is required.
              if(i == 5){
                 putErrorInfo(i+1,"身份证号码不能为空。行号:"+(row.getRowNum()+1)+",列号:"+(i+1));
              }
           }
          if( null != cell  ){
             int type =cell.getCellType();
           switch(type){
                case HSSFCell.CELL_TYPE_BLANK:
                    list.add(null);
                  break;
                case HSSFCell.CELL_TYPE_BOOLEAN:
                    list.add(cell.getBooleanCellValue());
                    break;
                case HSSFCell.CELL_TYPE_ERROR:
                    list.add(null);
                    break;
                case HSSFCell.CELL_TYPE_FORMULA:
                    // Formula cells keep the formula text, not its computed result.
                    list.add(cell.getCellFormula());
                    break;
                case HSSFCell.CELL_TYPE_NUMERIC:
                    // Numbers are truncated to whole values and kept as text, e.g. 3.7 becomes "3"
                    // and an ID number typed as a number keeps only its digits.
                    list.add(String.valueOf((long)cell.getNumericCellValue()));
                    break;
                case HSSFCell.CELL_TYPE_STRING:
                    list.add(cell.getStringCellValue());
                    break;
                default:
                    list.add(null);
                    break;
            }

              // Only non-null values are translated: indexes 3, 8, 9, 11 and 12 replace the shown
              // text with the first key that the named dictionary returns for it, and unmatched
              // text is reported and set to null, which makes the first pass in execute fail.
              if(list.get(i) != null){
                List<String> keys = null;
                  switch (i){
                    case 3:
                        keys = dicLoader.getDic("gender").getKey((String)list.get(i));
                                if(keys.size()>0){
                                  list.set(i,keys.get(0));
                                }else{
                                  // Row and column in the message come from the cell's own 0-based
                                  // indexes plus one, matching what a user sees in Excel.
                                  putErrorInfo(cell.getColumnIndex()+1,"单元格内容["+(String)list.get(i)+"]不符合字典内容,行号:"+(cell.getRowIndex()+1)+",列号:"+(cell.getColumnIndex()+1) );
                                  list.set(i,null);
                                }
                                    break;
                    case 8:
                        keys = dicLoader.getDic("majortype").getKey((String)list.get(i));
                        if(keys.size()>0){
                         list.set(i,keys.get(0));
                        }else {
                         putErrorInfo(cell.getColumnIndex()+1,"单元格内容["+(String)list.get(i)+"]不符合字典内容,行号:"+(cell.getRowIndex()+1)+",列号:"+(cell.getColumnIndex()+1) );
                         list.set(i,null);
                       }
                                    break;
                    case 9:
                                 keys = dicLoader.getDic("operationtype").getKey((String)list.get(i));
                                if(keys.size()>0){
                                   list.set(i,keys.get(0));
                                }else {
                                   putErrorInfo(cell.getColumnIndex()+1,"单元格内容["+(String)list.get(i)+"]不符合字典内容,行号:"+(cell.getRowIndex()+1)+",列号:"+(cell.getColumnIndex()+1) );
                                   list.set(i,null);
                                }
                                    break;
                    case 11:
                                   keys = dicLoader.getDic("organizationDic").getKey((String)list.get(i));
                                  if(keys.size()>0){
                                     list.set(i,keys.get(0));
                                   }else {
                                     putErrorInfo(cell.getColumnIndex()+1,"单元格内容["+(String)list.get(i)+"]不符合字典内容,行号:"+(cell.getRowIndex()+1)+",列号:"+(cell.getColumnIndex()+1) );
                                     list.set(i,null);
                                    }
                                       break;
                    case 12:
                                 keys = dicLoader.getDic("majorqualify").getKey((String)list.get(i));
                                if(keys.size()>0){
                                  list.set(i,keys.get(0));
                                }else {
                                 putErrorInfo(cell.getColumnIndex()+1,"单元格内容["+(String)list.get(i)+"]不符合字典内容,行号:"+(cell.getRowIndex()+1)+",列号:"+(cell.getColumnIndex()+1) );
                                 list.set(i,null);
                                }
                                     break;
                    case 4:
                        try{
                            // Birthday text such as "1963年02月15日" becomes "1963-02-15" and is
                            // parsed into a Date; a date cell stored as a number arrives here as
                            // digits like "23422", fails to parse, and is reported.
                            String birthday = ((String)list.get(4)).replace("年","-").replace("月","-").replace("日","");
                            java.util.Date date = new SimpleDateFormat("yyyy-MM-dd").parse(birthday);
                            list.set(i,date);
                        }catch (Exception e){
                           putErrorInfo(cell.getColumnIndex()+1,"日期["+(String)list.get(i)+"]不符合格式,请用文本格式保存日期，正确格式如：1963年02月15日。行号:"+(cell.getRowIndex()+1)+",列号:"+(cell.getColumnIndex()+1));
                           list.set(i,null);
                        }
                          break;
                    default:
                           break;
                    }
            }else if(i == 5){
                // A cell that exists but is blank also leaves null at index 5 and is reported the
                // same way as a missing cell.
                String cardNum = ((String)list.get(5));
                if(StringUtils.isEmpty(cardNum)){
                   putErrorInfo(cell.getColumnIndex()+1,"身份证号码不能为空。行号:"+(cell.getRowIndex()+1)+",列号:"+(cell.getColumnIndex()+1));
                }
            }
         }
        }
     }
      return this.list;
 }
    @SuppressWarnings("all")
    @Override
    public void execute(Map<String, Object> req,Map<String, Object> res, Context ctx) throws ServiceException {
      //初始化异常日志
      errorMap.clear();
      // Only the name part of the requested file is kept, so the workbook is always read from
      // resources/temp under the home path.
      String fileName = (String)req.get("file");
      String path = SystemInitialize.getHOME_PATH()+ File.separator+"resources/temp/"+new File(String.valueOf(fileName)).getName();
      File file = new File(path);
      // The same session serves the lookups and saves of the second pass.
      Session session = (Session)ctx.get("$dbSession");
      //获取excel文件的io流
      try {
      FileInputStream is = new FileInputStream(file);
      //根据excel数据流创建一个workbook
      HSSFWorkbook wb = new HSSFWorkbook(is);
      //获取第一个标签页
      HSSFSheet sheet = wb.getSheetAt(0);
      //第一遍循环,不进行数据库操作,只校验数据
         //循环标签页的每一行
     for(int i = 1;i<=sheet.getLastRowNum();i++){
            // In this pass only the errors that parseRow adds to errorMap matter; the parsed
            // values are discarded.
            HSSFRow row = sheet.getRow(i);
            //解析一行
            list = parseRow(row);

        }
            //如果字典项中数据异常那么不进行导入
            if(errorMap.size() > 0){
             //将异常信息放入返回值
             res.put("errorInfo",errorMap);
             // Throwing before the second loop means no row is saved when any cell failed
             // validation; the catch block below keeps these messages and rethrows.
             throw new ServiceException(502,"导入数据失败");
         }
       //第二遍,数据库操作
        for(int i = 1;i<=sheet.getLastRowNum();i++){
            HSSFRow row = sheet.getRow(i);
            // Rows absent from the sheet are skipped, since their empty list has no index 5.
            if(row == null){
                continue;
            }
            //解析一行
            list = parseRow(row);
            Map<String,Object> record = new HashMap<String,Object>();
            //检查该身份证号码是否存在
            Query query = session.createQuery("from SYS_Personnel where cardnum=?");
            query.setString(0,(String)list.get(5));
            List<Map<String, Object>> records = query.list();
            if(records.size() >0){
                record =  records.get(0);
            }
            // The ID number also serves as personId.
            record.put("personId",(String)list.get(5));
            record.put("personName",(String)list.get(2));//姓名
            record.put("gender",(String)list.get(3));//性别
            record.put("cardtype","1");//默认为身份证
            //出生日期
            if(list.get(4) != null){
                // Birthday is only set when parsed, so an existing record keeps its stored date
                // when the cell is empty.
                Date birthday = (Date)list.get(4);
                record.put("birthday",birthday);
            }

            record.put("cardnum",(String)list.get(5));  //身份证号码
            record.put("certificatenum",(String)list.get(7)); //职业证书号码
            record.put("majortype", (String) list.get(8)); //专业种类
            record.put("operationtype", (String) list.get(9));//手术级别
            record.put("organizCode",(String)list.get(11)); //单位
            record.put("majorqualify", (String)list.get(12)); //专业技术资格
            session.save("SYS_Personnel", record);
            //每50条 刷新
            if (i % 50 == 0) {
                // Flushing and clearing every 50 sheet rows (rows 50, 100, and so on) keeps the
                // session cache from growing with every saved record.
                session.flush();
                session.clear();
            }
          }
        // Reports any errors added while rows were reparsed in the second pass.
        if(errorMap.size() > 0){
            //将异常信息放入返回值
            res.put("errorInfo",errorMap);
            throw new ServiceException(502,"导入数据失败");
        }
        }catch (Exception e){
            e.printStackTrace();
            // This message gets a hint to resave the file in the 97-2003 format; other failures
            // get a generic message only when no validation errors were collected, so messages
            // from the checks above survive this catch.
            if(e.getMessage().equals("Found EOFRecord before WindowTwoRecord was encountered") ){
              List messages = new ArrayList();
              messages.add("文件加载错误,请重新用excel另存为一份“97-2003工作簿”再尝试");
              errorMap.put(0,messages);
              res.put("errorInfo",errorMap);
            } else if(errorMap.size() == 0) {
              List messages = new ArrayList();
              messages.add("系统未知错误");
              errorMap.put(0,messages);
              res.put("errorInfo",errorMap);
            }
             throw new ServiceException(502,"导入数据失败");
        } finally {
          // The temp file is deleted whether the import succeeded or failed, so a failed import
          // needs a new upload.
          file.delete();
       }
    }
}
