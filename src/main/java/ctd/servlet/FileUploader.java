/*
 * Accepts multipart uploads from users logged in through the session and saves each file part to a
 * directory on disk. init reads the per-file size limit (default "5M") and the default directory
 * (default "resources/temp"), and builds one static ServletFileUpload shared by all requests.
 * doPost, which GET also uses, checks the session user and calls startUpload. It then writes a
 * JSON map with x-response-code, x-response-msg and a body that maps form field names to stored
 * file names. startUpload reads parts in stream order, so form fields affect only the file parts
 * that follow them.
 */
package ctd.servlet;

import ctd.accredit.User;
import ctd.accredit.UsersController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件上传servlet类
 */
public class FileUploader extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUploader.class);
    /**
     * Its value is not a path but the name of a servlet init parameter whose value gives the
     * target directory.
     */
    private static final String DIR_TYPE = "dirType";
    private static final String FILE_NAME = "fileName";

    /**
     * These static fields are set in init and shared by every request and servlet instance.
     */
    private static long fileUploadMaxSize;
    private static String tempDirectory;

    private static ObjectMapper jsonMapper = new ObjectMapper();

    private static ServletFileUpload fileUpload;

    @Override
    public void init() throws ServletException {
        // 允许的上传文件的大小
        String limitSize = this.getServletConfig().getInitParameter("fileUploadMaxSize");
        if (StringUtils.isEmpty(limitSize)) {
            limitSize = "5M";
        }
        // "5M" parses to 5 * 1024 * 1024 = 5242880 bytes; a string with no digit-unit match gives
        // 0.
        fileUploadMaxSize = getByteSizeFromString(limitSize);

        // 获取临时目录路径
        String tempPath = this.getServletConfig().getInitParameter("tempDirectory");
        if (StringUtils.isEmpty(tempPath)) {
            tempPath = "resources/temp";
        }
        tempDirectory = this.getServletContext().getRealPath(tempPath);

        DiskFileItemFactory factory = new DiskFileItemFactory();
        // 设置可存于内存中大小阀值（字节数）
        factory.setSizeThreshold(1024 * 1024);
        // Items above the 1 MB threshold set just before are buffered on disk instead of in
        // memory.
        fileUpload = new ServletFileUpload(factory);
        //设置UTF-8编码
        fileUpload.setHeaderEncoding("UTF-8");
        // 所有文件总和大小
        fileUpload.setSizeMax(20 * 1024 * 1024L);
        // 单个文件大小
        fileUpload.setFileSizeMax(fileUploadMaxSize);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // 调用doPost（）方法执行
        this.doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        int code = 200;
        String msg = "Success";
        HashMap<String, Object> res = new HashMap<String, Object>();
        // 当前session中获取登录用户数据
        User user = this.getUser(req);
        if (user == null) {
            LOGGER.error("user not logon");
            // 用户未登录
            code = 401;
            msg = "UserNotLogon";
        } else {
            // 已登录
            // fileUpload调用
            HashMap<String,Object> rec = this.startUpload(req);
            // On failure, code and msg come from errorInfo (403 and the exception message), but
            // body still holds rec, including any files saved before the failure.
            if(rec.get("errorInfo") != null){
                HashMap<String,Object> r = (HashMap<String,Object>)rec.get("errorInfo");
                code = (Integer) r.get("x-response-code");
                msg = (String) r.get("x-response-msg");
            }
            res.put("body", rec);
        }
        res.put("x-response-code", code);
        res.put("x-response-msg", msg);
        this.writeToResponse(resp, res);
    }

    /**
     * A fileName field, once seen, names every later file part, so two files after it are written
     * to the same name and the second replaces the first. A dirType field changes the directory
     * only for parts that come after it.
     */
    private HashMap<String,Object> startUpload(HttpServletRequest req){
        HashMap<String,Object> rec = new HashMap<String,Object>();
        // 获取存储路径
        String path = tempDirectory;
        String fileName = "";
        try {
            List<FileItem> fis = fileUpload.parseRequest(req);
            for (FileItem fi : fis) {
                if (fi.isFormField()) {
                    // 普通field
                    String field = fi.getFieldName();
                    if(DIR_TYPE.equals(field)){
                        // An unknown or empty init parameter leaves the current directory
                        // unchanged.
                        String tempPath = this.getServletConfig().getInitParameter(fi.getString());
                        if (!StringUtils.isEmpty(tempPath)) {
                            path = this.getServletContext().getRealPath(tempPath);
                        }

                    }
                    if (FILE_NAME.equals(field)) {
                        fileName = fi.getString();
                    }
                } else {
                    // file类型

                    // 获取上传的文件名称
                    String name = fi.getName();
                    String fileNewName = "";

                    if (StringUtils.isEmpty(fileName)) {
                        // Keeps only the text after the last backslash of the client's file name,
                        // for example "C:\docs\a.png" becomes "a.png".
                        fileNewName = name.substring(name.lastIndexOf("\\") + 1);
                    } else {
                        fileNewName = fileName;
                    }

                    // Strips any remaining directories of either separator type, so "../x/b.txt"
                    // becomes "b.txt" and the file stays inside the chosen directory.
                    fileNewName = fileNewName.substring(Math.max(fileNewName.lastIndexOf('/'), fileNewName.lastIndexOf('\\')) + 1);
                    // Names that are empty, "." or ".." after stripping are skipped without an
                    // error entry.
                    if(StringUtils.isEmpty(fileNewName) || "..".equals(fileNewName) || ".".equals(fileNewName)){
                        continue;
                    }

                    // 检查存储的文件夹
                    checkDir(path);
                    // 目标文件名
                    String filePath = path + File.separator + fileNewName;
                    // An existing file with the same name is overwritten by fi.write.
                    File file = new File(filePath);
                    fi.write(file);
                    // Keyed by the form field name, so two file parts with the same field name
                    // keep only the last stored name.
                    rec.put(fi.getFieldName(), fileNewName);
                }
            }
        } catch (Exception e) {
            // Every failure, whether a size limit, a parse error or a write error, is reported as
            // 403 with the exception's message.
            HashMap<String,Object> errorInfo = new HashMap<String,Object>();
            errorInfo.put("x-response-code", 403);
            errorInfo.put("x-response-msg", e.getMessage());
            rec.put("errorInfo", errorInfo);
            LOGGER.error("exception: " + e.getMessage());
        }
        return rec;
    }

    private void writeToResponse(HttpServletResponse response,
            HashMap<String, Object> res) throws IOException {
        // The content type is text/html even though the body is JSON written by Jackson.
        response.setContentType("text/html;charset=UTF-8");
        OutputStreamWriter out=new OutputStreamWriter(response.getOutputStream(),"utf-8");
        jsonMapper.writeValue(out, res);
    }

    /**
     * Finds the first run of digits followed by m, M, k or K anywhere in the string. For example
     * "10K" gives 10240 and "2MB" matches "2M", giving 2097152. A bare number such as "100" does
     * not match and gives 0. The regex has two groups, so the groupCount check always passes.
     */
    private long getByteSizeFromString(String s) {
        long size = 0;
        String unit = "m";
        Pattern p = Pattern.compile("(\\d+)([mMkK])");
        Matcher m = p.matcher(s);
        if (!m.find()) {
            return size;
        }
        // 条件成立，获取参数值
        if (m.groupCount() == 2) {
            size = Long.parseLong(m.group(1));
            unit = m.group(2).toLowerCase();
            if (unit.equals("m")) {
                size = size * 1024 * 1024;
            }
            if (unit.equals("k")) {
                size = size * 1024;
            }
        }
        return size;
    }

    private User getUser(HttpServletRequest request) {
        // getSession() creates a session if none exists, and that new session has no "uid", so the
        // result is null.
        String id = (String) request.getSession().getAttribute("uid");
        if (id == null) {
            return null;
        }
        return UsersController.instance().getUser(id);
    }

    /**
     * mkdir creates only the last directory level and its result is ignored; if a parent is
     * missing, the later fi.write fails and the upload reports 403.
     */
    private void checkDir(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdir();
        }
    }
}
