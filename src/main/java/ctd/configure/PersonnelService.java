/*
 * Creates, updates and removes personnel records and changes the current user's avatar. Save
 * validates personId, checks uniqueness on create and runs SimpleSave. It then moves an uploaded
 * avatar from tempPath to picPath, both resolved under HOME_PATH and named personId plus ".jpg".
 * Remove is refused when DatabaseUserLoader.checkUser returns false; otherwise the row and the
 * stored avatar are deleted. picPath and tempPath come only from their setters and are joined
 * directly into file names.
 */
package ctd.configure;

import ctd.accredit.DatabaseUserLoader;
import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.dao.exception.DataAccessException;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleRemove;
import ctd.service.dao.SimpleSave;
import ctd.servlet.SystemInitialize;
import ctd.util.context.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * @Title: PersonnelService.java 
 * @Description: 人员（SYS_Personnel）新增、编辑、删除、修改用户头像服务。
 */
public class PersonnelService extends DBService {



	/**
	 * Joined directly before the id with no separator added, so a value like "photo/" is needed to
	 * get "photo/P01.jpg".
	 */
	private String picPath;//头像目录
	private String tempPath;//头像临时路径
	
	public static final String EntryName = "SYS_Personnel";
	protected static final String SUFFIX = ".jpg";

	public PersonnelService() {
		super();
		transactionSupport = true;
	}

	/**
	 * An unknown op returns with nothing written into res.
	 */
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String cmd = (String)req.get("op");
		if (StringUtils.isEmpty(cmd)) {
			int code = 401;
			String msg = "op missing";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			return;
		}
		if ("update".equals(cmd) || "create".equals(cmd)) {
			doSave(req, res, ctx);	
			return;
		}
		if ("remove".equals(cmd)) {
			doRemove(req, res, ctx);		
			return;
		}
		if ("picchange".equals(cmd)) {
			doPicChange(req, res, ctx);	
			return;
		}
	}

	@SuppressWarnings("unchecked")
	public void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		HashMap<String, Object> rec = (HashMap<String, Object>)req.get("body");
		if (null != rec ) {
			String personId = (String)rec.get("personId");
			//判断编号的填写
			if(StringUtils.isEmpty(personId)||personId.matches("[\\w-]+")){
				// The avatar uploaded for this id is located before saving, so its file is
				// available in both the duplicate and success paths.
				String infile = getFileName(tempPath,personId);
				File f = new File(infile);
				//新增时，判断是否存在该人员
				String op = (String)req.get("op");
				if("create".equals(op)){
					long totalCount=TotalCountUtil.getTotalCount(EntryName, "personId", personId, ctx);			
					if(totalCount>0L) {
						//删除tempPath目录的头像
						if(f.exists()) deleteFile(infile);
						int code = 550;
						String msg = "人员编号已经存在,不允许保存！";
						res.put("x-response-code", code);
						res.put("x-response-msg", msg);	
						return;
					}
				}				
				//保存新的或更的相关数据
				SimpleSave save = new SimpleSave();
				save.execute(req, res, ctx);
				//根据操作码取得临时的头像
				if(f.exists()){
					//将头像存放在picPath目录中
					String outfile = getFileName(picPath, personId);
					copyFile(infile,outfile);
					//删除tempPath目录的头像
					deleteFile(infile);
				}
				//修改用户数据
				if("update".equals(op))UsersController.instance().reload(personId);
			}else{				
				int code = 405;
				String msg = "人员编号只能由数字、字母、_、- 组成！";
				res.put("x-response-code", code);
				res.put("x-response-msg", msg);
				return;
			}	
		}else{
			int code = 403;
			String msg = "NoSaveDataFound";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
		}

	}

	public void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String value = (String)req.get("fieldValue");
		// A false result means the person is linked to user information, so deletion stops with
		// 550.
		boolean f = DatabaseUserLoader.checkUser(value,ctx);
		if(!f){
			int code = 550;
			String msg = "本人员已关联用户信息,不允许删除!";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			return ;
		}
		SimpleRemove sr = new SimpleRemove();
		sr.execute(req, res, ctx);
		// Runs after removal; deleteFile does nothing when the person had no avatar file.
		deleteFile(getFileName(picPath,value));
	}
	
	@SuppressWarnings("unused")
	private void doPicChange(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		// The stored path is picPath plus id plus ".jpg" without HOME_PATH, unlike getFileName.
		// The database is updated only when the current img is empty or contains "default";
		// otherwise only the in-memory user property and the response change. A missing
		// "$dbSession" or a failed update throws DataAccessException.
		User user = (User)ctx.get("user.instance");
		String personId = user.getId();
		String img = user.getProperty("img");
		String fileName =  picPath+personId+SUFFIX;
		if(StringUtils.isEmpty(img)||img.contains("default")) {
			StringBuffer hql = new StringBuffer();
			hql.append("update ").append(EntryName).append(" set img=? where personId=?");	
			Session ss = null;
			if(ctx.has("$dbSession")) {
				ss = (Session)ctx.get("$dbSession");
				try{
					ss.createQuery(hql.toString()).setParameter(0,fileName).setParameter(1, personId).executeUpdate();
				}
				catch(Exception e){
					ss.getTransaction().rollback();
					throw new DataAccessException(e.getMessage(),e);
				}
			}
			else{
				throw new DataAccessException("MissingDatebaseConnection");
			}
		}
		user.setProperty("img",fileName);
		res.put("picPath", fileName);
		res.put("x-response-code", 200);
		res.put("x-response-msg", "头像修改成功");
    }
	
	/**
	 * Copies in 1024-byte chunks and wraps any read or write IOException in ServiceException.
	 * Errors while closing are ignored, and out is skipped when in.close() itself fails.
	 */
	private void copyFile(String inpath,String outpath) throws ServiceException{
		FileInputStream in = null;
		FileOutputStream out = null;
		try{
			in = new FileInputStream(inpath);
			out = new FileOutputStream(outpath);
			byte b[] = new byte[1024];
	        int t = 0;
	        while((t=in.read(b))!=-1){
	            out.write(b, 0, t);
	        }
		}catch(IOException e){
			throw new ServiceException(e.getMessage());
		}finally{
			try {
				if(in!=null) in.close();
				if(out!=null) out.close();
			} catch (IOException e) {
			}	      
		}
	}
	/**
	 * 根据指定路径删除文件
	 * @param fileName
	 */
	private void deleteFile(String fileName){
		File f = new File(fileName);
		if(f.exists()) f.delete();
	}
	/**
	 * 取得路径+文件名称
	 * @param fileId
	 * @return
	 */
	private String getFileName(String file,String fileId){
		// With HOME_PATH "/app", file "photo/" and id "P01", the result is "/app/photo/P01.jpg".
		return SystemInitialize.getHOME_PATH()+File.separator+file+fileId+SUFFIX;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}
	

}
