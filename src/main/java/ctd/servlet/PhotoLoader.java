/*
 * Returns a user photo named by the "img" parameter. In standalone or config-domain mode it reads
 * the file from the webapp real path and checks it with UserRemoter.isUnderHome. It then
 * re-encodes the file through Thumbnails at its original size. Otherwise it fetches the bytes
 * through the "configuration.userLoader" RPC method getUserPhoto and writes them unchanged. An
 * empty img, a rejected path or a missing file ends with an empty image/jpg response.
 */
package ctd.servlet;

import ctd.net.rpc.Client;
import ctd.service.remote.UserRemoter;
import ctd.util.DomainUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取头像，本地或远程
 */
public class PhotoLoader extends HttpServlet {

    private static final long serialVersionUID = 4032110165747222502L;

    private static final Logger LOGGER = LoggerFactory.getLogger(PhotoLoader.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // 设置content-type
        resp.setContentType("image/jpg");
        String img = req.getParameter("img");
        if(StringUtils.isEmpty(img))
        	return;
        if (DomainUtil.isAlone() || DomainUtil.isConfigDomain()) {
        	String path = this.getServletContext().getRealPath(img);
        	// getRealPath can return null, for example when the webapp is not unpacked, and that
        	// case returns before any File is built.
        	if (path == null || !UserRemoter.isUnderHome(path))
        		return;
            File f = new File(path);
            if (f.exists()) {
                // scale(1.0) keeps the dimensions but still decodes and re-encodes the image
                // instead of copying its bytes.
                Thumbnails.of(path).scale(1.0).toOutputStream(resp.getOutputStream());
            }
        }
        else {
            try {
            	Object obj = Client.rpcInvoke("configuration.userLoader", "getUserPhoto",
            			new Object[] {img});
            	// A null reply writes nothing; a non-byte[] reply throws ClassCastException, which
            	// is caught and only logged at info level.
            	byte[] buf = (byte[])obj;
            	if(buf != null)
            		resp.getOutputStream().write(buf);
            } catch (Exception e) {
            	LOGGER.info("rpc get photo {} from remote failed", e.getMessage());
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.doGet(req, resp);
    }
}
