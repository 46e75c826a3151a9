/*
 * Accepts multipart photo uploads from logged-in users and answers with a JSON map. init reads the
 * per-file size limit and the photo directory from servlet init parameters into static fields, and
 * builds the shared ServletFileUpload. doPost checks the session user, then startUpload walks the
 * parsed parts in request order. It takes an optional directory key and file name from form fields
 * that come before a file part. Each file is either stretched to a 134 by 137 JPEG on local disk
 * or sent as raw bytes through an RPC call, and the stored relative name is returned under
 * body.fileName.
 */
package ctd.servlet;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.net.rpc.Client;
import ctd.util.DomainUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 图片上传和管理
 * 1. 接受用户上传的头像文件
 * 2. 调整到制定大小jpg格式.
 * 3. 保存到指定目录，或通过远程调用集中存储
 *
 */

public class PhotoServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    // logger
    private static Log logger = LogFactory.getLog(PhotoServlet.class);

    // 常量定义
    private static final String DIR_TYPE = "dirType";
    private static final String FILE_NAME = "fileName";
    /**
     * Per-file upload limit in bytes, parsed from the fileUploadMaxSize init parameter; it is
     * static, so every instance shares it and each init call resets it.
     */
    private static long fileUploadMaxSize;
    /**
     * Absolute filesystem path of the default upload directory, resolved in init from the
     * photoDirectory init parameter, which defaults to temp.
     */
    private static String photoDirectory;
    private static ObjectMapper jsonMapper = new ObjectMapper();
    private static ServletFileUpload fileUpload;
    /**
     * Relative form of the default directory; it builds the returned file name when no dirType
     * form field picks another directory.
     */
    private String tempPath;

    /**
     * Servlet初始化，读取配置项
     */
    public void init() throws ServletException {
        String limitSize = this.getServletConfig().getInitParameter(
                "fileUploadMaxSize");
        if (StringUtils.isEmpty(limitSize))
            limitSize = "5M";
        // Parsed to bytes, e.g. the default 5M becomes 5 * 1024 * 1024 = 5242880.
        fileUploadMaxSize = getByteSizeFromString(limitSize);
        tempPath = this.getServletConfig()
                .getInitParameter("photoDirectory");
        if (StringUtils.isEmpty(tempPath)) {
            tempPath = "temp";
        }
        photoDirectory = getServletContext().getRealPath(tempPath);
        // 初始化参数
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(1024 * 1024); // 内存缓存阈值，超出则写入临时文件
        fileUpload = new ServletFileUpload(factory);
        fileUpload.setSizeMax(20 * 1024 * 1024); // 一次提交请求数据量
        fileUpload.setFileSizeMax(fileUploadMaxSize); // 单个文件的大小
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET requests are handled exactly like POST uploads.
        doPost(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        int code = 200;
        String msg = "Success";
        HashMap<String, Object> rec;
        HashMap<String, Object> res = new HashMap<String, Object>();
        User user = getUser(req);
        // Without a uid session attribute bound to a known user, the response holds only code 401
        // and UserNotLogon, and the request body is never parsed.
        if (user == null) {
            logger.fatal("user not logon");
            code = 401;
            msg = "UserNotLogon";
            res.put("x-response-code", code);
            res.put("x-response-msg", msg);
        } else {
            res.put("x-response-code", code);
            res.put("x-response-msg", msg);
            // The 200/Success defaults are written first so that putAll below can overwrite them:
            // on failure startUpload returns its own x-response-code 403 and the exception
            // message, which replace these entries.
            rec = startUpload(req);
            if (rec.size() > 0) {
                res.putAll(rec);
            }
        }
        writeToResponse(resp, res);
    }

    /**
     * 服务器端文件上传处理
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> startUpload(HttpServletRequest req) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        HashMap<String, Object> rec = new HashMap<String, Object>();
        String path = photoDirectory;
        String fileName = "";
        String relPath = "";
        try {
            // Parts come back in request order, so the dirType and fileName form fields only take
            // effect for file parts that follow them.
            List<FileItem> fis = (List<FileItem>) fileUpload.parseRequest(req);

            for (FileItem fi : fis) {
                if (fi.isFormField()) {
                    String filed = fi.getFieldName();
                    if (DIR_TYPE.equals(filed)) {
                        // 取配置文件中对应的相对路径，如需采用自定义的相对路径直接在webxml中配置即可
                        relPath = this.getServletConfig().getInitParameter(
                                fi.getString());
                        if (!StringUtils.isEmpty(relPath)) {
                            path = getServletContext().getRealPath(relPath);
                        }
                    }
                    if (FILE_NAME.equals(filed)) {
                        // A supplied name is reduced to its last path element, so it cannot point
                        // into another directory; an invalid name raises an exception that ends as
                        // a 403 response.
                        fileName = baseName(fi.getString());
                    }

                } else {
                    // 处理上传的文件
                    String name = fi.getName();
                    // Falls back to the client's upload name only when no fileName field came
                    // earlier.
                    if (StringUtils.isEmpty(fileName)) {
                        fileName = baseName(name);
                    }

                    InputStream inputStream = fi.getInputStream();

                    // 非独立部署且非配置域时，采用集中存储模式
                    if (DomainUtil.isAlone() || DomainUtil.isConfigDomain()) {
                        // 如路径没有创建，重新创建目录
                        checkDir(path);
                        path = path + File.separator + fileName;
                        // keepAspectRatio(false) stretches the image to exactly 134 by 137 pixels
                        // and re-encodes it as JPEG, whatever the source format.
                        Thumbnails.of(inputStream).size(134, 137)
                                .outputFormat("jpg").keepAspectRatio(false)
                                .toFile(path);

                    } else {
                        // Copies the whole part into memory in 1024-byte reads and sends the
                        // unresized bytes under the key relPath + separator + fileName, which
                        // begins with a separator when no dirType matched.
                        byte[] buf = new byte[1024];
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        int count = 0;
                        while ((count = inputStream.read(buf)) != -1) {
                            out.write(buf, 0, count);
                        }

                        byte[] imageData = out.toByteArray();
                        Client.rpcInvoke("configuration.userLoader", "setUserPhoto",
                                new Object[]{relPath + File.separator + fileName, imageData});
                    }
                }
            }
            // Example: with no dirType and fileName me.jpg under the default settings, the reply
            // carries body.fileName = temp/me.jpg.
            rec.put(FILE_NAME, (StringUtils.isEmpty(relPath) ? tempPath : relPath) + "/" + fileName);
            res.put("body", rec);
        } catch (Exception e) {
            // Any failure, including size-limit errors thrown by parseRequest, is reported as 403
            // with the exception message, and no body entry is added.
            res.put("x-response-code", 403);
            res.put("x-response-msg", e.getMessage());
            logger.fatal("exception: " + e.getMessage());
        }
        return res;
    }

    private void writeToResponse(HttpServletResponse response,
                                 HashMap<String, Object> res) throws IOException {
        // The JSON is labelled text/html, and the writer encodes it as UTF-8 to match the declared
        // charset.
        response.setContentType("text/html;charset=UTF-8");
        OutputStreamWriter out = new OutputStreamWriter(
                response.getOutputStream(), "utf-8");
        jsonMapper.writeValue(out, res);
    }

    /**
     * Converts strings like 5M or 512k, in either case, to bytes: 5M gives 5242880 and 512k gives
     * 524288. The first number-unit pair found anywhere in the string is used, and a string with
     * no k or m suffix, such as 100, returns 0.
     */
    private long getByteSizeFromString(String s) {
        long size = 0;
        String unit;
        String regex = "(\\d+)([mMkK])";
        String regex1 = "m";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(s);
        if (m.find()) {
            if (m.groupCount() == 2) {
                size = Long.parseLong(m.group(1));
                unit = m.group(2).toLowerCase();
                if (unit.equals(regex1))
                    size *= 1024 * 1024;
                if (unit.equals("k"))
                    size *= 1024;
            }
        }

        return size;
    }

    private User getUser(HttpServletRequest request) {
        // getSession() creates a session when none exists; a missing uid attribute means there is
        // no user.
        String id = (String) request.getSession().getAttribute("uid");
        if (id == null)
            return null;
        return UsersController.instance().getUser(id);
    }

    private static String baseName(String n) {
        // Keeps the text after the last slash or backslash, e.g. a\b/x.jpg gives x.jpg; with
        // neither, lastIndexOf gives -1 and the whole string is kept.
        String b = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
        if (".".equals(b) || "..".equals(b)) {
            throw new IllegalArgumentException("invalid file name");
        }
        return b;
    }

    private void checkDir(String path) {
        File f = new File(path);
        if (!f.exists()) {
            // mkdir creates only the last path element, so the parent directory must already
            // exist.
            f.mkdir();
        }
    }
}
