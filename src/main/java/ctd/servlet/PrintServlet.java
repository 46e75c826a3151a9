/*
 * Serves report printing requests whose operation is the URI segment before .print: reset clears
 * the PrintController, list builds a dynamic grid report from a schema query, and any other name
 * prints the pages named in the pages parameter through PrintExporter. doGet refuses all of them
 * unless the session holds a uid. Both print paths build a service Context carrying the Spring
 * ApplicationContext found in init and, when present, the current user. They pass the numeric type
 * parameter, default 1, on to the exporter. Errors go to the response stream as plain UTF-8 text
 * messages.
 */
package ctd.servlet;

import ctd.accredit.User;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.config.schema.SchemaItem;
import ctd.dao.exception.DataAccessException;
import ctd.service.core.ServiceExecutor;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.util.context.UserContext;
import ctd.util.print.ColumnModel;
import ctd.util.print.DynaGridPrintUtil;
import ctd.util.print.PrintController;
import ctd.util.print.PrintException;
import ctd.util.print.PrintExporter;
import ctd.util.print.PrintUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 报表打印Servlet
 */
public class PrintServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(PrintServlet.class);
    private static final String defaultErrorMsg = "打印服务器繁忙，请稍后再试。若问题仍然存在，请与系统管理员联系。";
    private static final String errorMsg1 = "未选择任何需要打印的报表文件!";
    private static final String defaultContent = "text/html;charset=UTF-8";
    /**
     * Captures the path segment ending in .print, e.g. /app/print/list.print gives list.
     */
    private static Pattern pattern = Pattern.compile("([^/]+)\\.print");
    private static final String OP_OF_LIST = "list";
    private static final String OP_OF_RESET = "reset";
    /**
     * Static Spring context set in init, preferring AppContextHolder and falling back to the
     * servlet context's required web application context; it is put into every request Context.
     */
    private static ApplicationContext wac;

    public void init(ServletConfig sc) throws ServletException {
        ApplicationContext w = AppContextHolder.get();
        if (w != null) {
            wac = w;
        } else {
            wac = WebApplicationContextUtils
                    .getRequiredWebApplicationContext(sc.getServletContext());
        }
        LOGGER.info("PrintServlet inited...");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType(defaultContent);
        String uid = (String) request.getSession().getAttribute("uid");
        ServletOutputStream sos = response.getOutputStream();
        if (StringUtils.isEmpty(uid)) {
            LOGGER.error("not logon.");
            writeMsg(sos, "链接已失效，请登录.");
            return;
        }
        // A URI that does not match gives an empty string and therefore falls through to page
        // printing.
        String op = getOperator(request.getRequestURI());
        if (OP_OF_RESET.equals(op)) {
            // reset writes no response body.
            PrintController.instance().reset();
            LOGGER.info("PrintController reset ..");
        } else if (OP_OF_LIST.equals(op)) {
            try {
                doListPrint(request, response);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                writeMsg(sos, defaultErrorMsg);
            }
        }
        else{
            // doPagePrint handles its own export errors, so only doListPrint is wrapped here.
            doPagePrint(request,response);
        }
    }

    protected void doListPrint(HttpServletRequest request,
                               HttpServletResponse response) throws IOException, DataAccessException,
            JRException, IllegalAccessException, InstantiationException {
        ServletOutputStream outputstream = response.getOutputStream();
        String strConfig = request.getParameter("config");
        if (StringUtils.isEmpty(strConfig)) {
            LOGGER.error("print config miss.");
            writeMsg(outputstream, defaultErrorMsg);
            return;
        }
        // The config parameter is URL-decoded once more after the container's own decoding, then
        // parsed as a JSON object with title, page, requestData and cname.
        strConfig = URLDecoder.decode(strConfig, "UTF-8");
        int type = getPrintType(request.getParameter("type"));
        HashMap<String, Object> config = (HashMap<String, Object>) JSONUtils
                .parse(strConfig, HashMap.class);
        String title = (String) config.get("title");
        String page = (String) config.get("page");
        HashMap<String, Object> requestData = (HashMap<String, Object>) config
                .get("requestData");
        // page=whole prints what the query returns up to 5000 rows: the page number is dropped and
        // the page size forced to 5000.
        if (page.equals("whole")) {
            requestData.remove("pageNo");
            requestData.put("pageSize", 5000);
        }
        Context ctx = this.getContext(request);
        String schemaId = (String) requestData.get("schema");
        Schema sc = SchemaController.instance().getSchema(schemaId);
        // An empty title falls back to the schema alias.
        if (StringUtils.isEmpty(title)) {
            title = sc.getAlias();
        }
        List<SchemaItem> items = sc.getAllItemsList();
        List<String> cname = (List<String>) config.get("cname");
        LinkedHashMap<String, ColumnModel> map = new LinkedHashMap<String, ColumnModel>();
        // Columns follow the order of cname because the LinkedHashMap keeps insertion order. An id
        // matches a schema item either directly or in its _text form, so sex_text matches item sex
        // and takes sex's width and alias. A repeated id keeps its first position.
        for (String id : cname) {
            for (int j = 0; j < items.size(); j++) {
                SchemaItem item = items.get(j);
                if (id.equals(item.getId())
                        || id.equals(item.getId() + "_text")) {
                    ColumnModel cm = new ColumnModel();
                    if (!StringUtils.isEmpty(item.getProperty("width"))) {
                        cm.setWidth(Integer.parseInt(item.getProperty("width")));
                    }
                    cm.setName(id);
                    cm.setText(item.getProperty("alias"));
                    map.put(id, cm);
                }
            }
        }
        ColumnModel[] columnModel = map.values().toArray(
                new ColumnModel[map.size()]);
        // Only type 3 turns isSeparate off; every other type, including the default 1, passes
        // true.
        boolean isSeparate = (3 == type) ? false : true;
        List<JasperReport> reports = DynaGridPrintUtil
                .getDynamicJasperReport(new ArrayList<String[]>(), title,
                        columnModel, isSeparate);
        List<JasperPrint> prints = new ArrayList<JasperPrint>();
        HashMap<String, Object> res = new HashMap<String, Object>();
        // Runs the simpleQuery service with the adjusted requestData, and its rows are read from
        // res.body.
        ServiceExecutor.execute("simpleQuery", requestData, res, ctx);
        List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) res
                .get("body");
        // In each row, a key containing _text whose prefix before the last _text is also a key has
        // that prefix overwritten with the text value, e.g. {sex: 1, sex_text: male} ends as {sex:
        // male, sex_text: male}. Matches are collected first and written after the loop, so the
        // map is only changed once its key set has been iterated.
        for (HashMap<String, Object> r : data) {
            List<String> key_dic = new ArrayList<String>();
            for (Iterator<String> it = r.keySet().iterator(); it.hasNext(); ) {
                String k = it.next();
                int text_index = k.lastIndexOf("_text");
                if (text_index != -1) {
                    String dic_key = k.substring(0, text_index);
                    if (r.containsKey(dic_key)) {
                        key_dic.add(dic_key);
                    }
                }
            }
            for (String kd : key_dic) {
                r.put(kd, r.get(kd + "_text"));

            }
        }
        // Each report gets its own bean data source built from the same columns and rows, with an
        // empty parameter map.
        for (JasperReport r : reports) {
            prints.add(PrintUtil.getJasperPrint(
                    r,
                    new HashMap(),
                    DynaGridPrintUtil.createJRBeanCollectionDataSource(
                            columnModel, data)));
        }
        PrintUtil.exportToHttpServletResponse(type, prints, request, response,
                title);
    }

    protected void doPagePrint(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ServletOutputStream outputstream = response.getOutputStream();
        String page = request.getParameter("pages");
        if (StringUtils.isEmpty(page)){
            LOGGER.error("There is no print page has been choiced.");
            writeMsg(outputstream, errorMsg1);
            return;
        }
        int type = getPrintType(request.getParameter("type"));
        // pages is a comma-separated list, e.g. a,b gives two entries passed in that order.
        List<String> pages = Arrays.asList(page.split(","));
        Context ctx = this.getContext(request);
        // All remaining request parameters go to the exporter as its request map.
        HashMap<String,Object> requestMap=parseRequest(request);
        HashMap<String,Object> responseMap=new HashMap<String,Object>();
        try {
            PrintExporter.export(requestMap,responseMap, ctx, pages, type, request, response, null);
        } catch (PrintException e) {
            LOGGER.error("export occur error.",e);
            writeMsg(outputstream,e.getMessage());
            return;
        } catch (JRException e) {
            LOGGER.error("export occur error.", e);
            writeMsg(outputstream,defaultErrorMsg);
            return;
        }finally {
            // The stream is closed in every case, both after a successful export and after an
            // error message is written.
            outputstream.close();
        }
    }

    private HashMap<String,Object> parseRequest(HttpServletRequest request){
        HashMap<String,Object> map=new HashMap<String,Object>();
        Enumeration<String> en=request.getParameterNames();
        while (en.hasMoreElements()){
            String key=en.nextElement();
            // type and pages are matched case-insensitively and left out because they are passed
            // separately.
            if(key.equalsIgnoreCase("type")||key.equalsIgnoreCase("pages")){
                continue;
            }
            // getParameter keeps only the first value of a repeated parameter.
            map.put(key,request.getParameter(key));
        }
        return map;
    }



    /**
     * 获取URI中最后一个斜杠与.print之间的内容
     *
     * @param url
     * @return
     */
    private String getOperator(String url) {
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private void writeMsg(OutputStream outputstream, String msg)
            throws UnsupportedEncodingException, IOException {
        // Message bytes are written raw in UTF-8, matching the charset doGet declares.
        outputstream.write(msg.getBytes("UTF-8"));
    }

    /**
     * 根据字符串获取报表类型
     *
     * @param type
     * @return
     */
    private int getPrintType(String type) {
        // A missing or non-numeric type falls back to 1, e.g. type=abc logs a warning and returns
        // 1.
        int tp = 1;
        if (!StringUtils.isEmpty(type)) {
            try {
                tp = Integer.parseInt(type);
            } catch (NumberFormatException e) {
                LOGGER.warn("Report type is not a Integer.");
            }
        }
        return tp;
    }

    /**
     * 获取request.context
     *
     * @param request
     * @return
     */
    private Context getContext(HttpServletRequest request) {
        Context ctx = Dispatcher.createContext(request);
        // Services reach the Spring context through the $applicationContext key.
        ctx.put("$applicationContext", wac);
        User user = Dispatcher.getUser(request);
        // The user sub-context is added only when Dispatcher finds a logged-in user.
        if (user != null) {
            Context userCtx = new UserContext(Dispatcher.getUser(request));
            ctx.putCtx("user", userCtx);
        }
        return ctx;
    }
}
