/*
 * Personnel records in SYS_Personnel are created or updated, logged off or restored, queried with
 * an organization filter, and given short name codes, each chosen by the request's "op" value in
 * execute. Database work runs HQL through the Hibernate Session stored in the context under
 * "$dbSession"; if it is missing, a DataAccessException is thrown. A failed write rolls back the
 * session's transaction before rethrowing. Saving validates the record, checks three fields for
 * duplicates, fills missing codes through doEncode, and hands the request to SimpleSave, then
 * syncs the user profile and publishes through the "platformDataPub" bean when one exists.
 * Per-character code lookups share one static cache across all instances.
 */
package ctd.service.configure;

import ctd.account.AccountCenter;
import ctd.account.UserRoleToken;
import ctd.account.user.User;
import ctd.bshiip.PlatformDataPubInterface;
import ctd.controller.exception.ControllerException;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.DicToXMLDic;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.support.XMLDictionary;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleQuery;
import ctd.service.dao.SimpleSave;
import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class PersonnelService extends DBService{

	protected static final String SUFFIX = ".jpg";
	
	private static final String DEFAULT_IMAGE="photo/default.jpg";
	
	public static final String EntryName ="SYS_Personnel";

	/**
	 * Target length of a generated code. getCode stops reading characters once this many are
	 * collected, then trims any overflow.
	 */
	private static final int MAX_LENGTH = 10;
	
	/**
	 * Maps a char, autoboxed to Character, to the first PUB_CharacterEncoding row found for it.
	 * Every instance shares it, and each access synchronizes on the map itself. Characters with no
	 * row are never cached, so they are queried again on every call.
	 */
	private static HashMap<Object, Map<String, Object>> CEHM=new HashMap<Object, Map<String,Object>>();
	
	private static final String WB="wbCode";//五笔编码
	private static final String JX="jxCode";//简写编码
	
	/**
	 * A web-relative directory. getFileName resolves it against the servlet real path, while
	 * doPicChange joins it to the person id as it stands.
	 */
	private String picPath;
	
	private String tempPath;//上传的图片所在目录

	public PersonnelService(){
		transactionSupport = true;
	}

	@Override
	public void execute(Map<String, Object> req,
			Map<String, Object> res, Context ctx) throws ServiceException {
		// A missing or empty op answers 401. An op matching no branch leaves res untouched.
		String cmd =(String)req.get("op");
		if(StringUtils.isEmpty(cmd)){
			int code=401;
			String msg="op missing";
			res.put("code", code);
			res.put("msg", msg);
			return;
		}
		if("update".equals(cmd)||"create".equals(cmd))
			doSave(req, res, ctx);
		else if("logoff".equals(cmd))
			doLogoff(req, res, ctx);
		else if("picchange".equals(cmd))
			doPicChange(req, res, ctx);
		else if("encode".equals(cmd))
			doEncode(req, res, ctx);
		else if("query".equals(cmd))
			doQuery(req, res, ctx);
		else if("recover".equals(cmd))
			doRecover(req, res, ctx);
		
	}
	/**
	 * 保存操作
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException 
	 */
	@SuppressWarnings("unchecked")
	public void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException{
		
		// The codes and the default photo are written into this same map, which is still req's
		// "body", so SimpleSave later saves the enriched record.
		HashMap<String, Object> rec=(HashMap<String, Object>)req.get("body");
		if(rec==null){
			//数据为空不允许保存
			int code=403;
			String msg="NoSaveDataFound";
			res.put("code", code);
			res.put("msg", msg);
			return;
		}else{
			// An empty id answers 403 without a return; nothing else runs because all further
			// steps sit in the else branch.
			String personId =(String) rec.get("personId");
				//人员编码不能为空
			if(StringUtils.isEmpty(personId)){
				res.put("code", 403);
				res.put("msg", "人员编号不能为空");
			}else{
				// At least one letter, digit, underscore or hyphen is required. For example,
				// "P-001" passes, while "P 001" gets 405.
				if(!personId.matches("[\\w-]+")){
					int code=405;
					String msg="人员编号只能由数字、字母、_、- 组成！";
					res.put("code", code);
					res.put("msg", msg);
					return;
				}
				
				String op =(String) req.get("op");
					//人员编号是否存在
				if("create".equals(op) && checkUnique("personId", rec, ctx,op)){
					setCode(res,550,"人员编号已经存在,不允许保存！",null);
					return;		
				}
					//判断居民身份证是否已经存在
				String cardtype =(String) rec.get("cardtype");
				// The ID card number is checked only for card type "01", while the certificate
				// number is checked for every type. On update, checkUnique ignores the record's
				// own personId.
				if("01".equals(cardtype) && checkUnique("cardnum", rec, ctx,op)){
					setCode(res,550,"居民身份证号已经存在,不允许保存！",null);
					return;
				}
					
					//判断执业资格证书编码是否已经存在
				if(checkUnique("certificatenum", rec, ctx,op)){
					setCode(res,550,"执业证书编码已经存在,不允许保存！",null);
					return;
				}
					//当头像为空时，添加默认头像
				if(StringUtils.isEmpty((String)rec.get("photo")))
					rec.put("photo", DEFAULT_IMAGE);
				
				String wbCode = (String) rec.get(WB);//五笔编码
				String jxCode = (String) rec.get(JX);//简写编码
				// If either code is empty, both are rebuilt from personName, and putAll overwrites
				// any supplied value for both keys.
				if(S.isEmpty(wbCode)||S.isEmpty(jxCode)){
					Map<String, Object> result = new HashMap<String, Object>();
					doEncode(rec, result, ctx);
					Map<String, Object> codes = (Map<String, Object>) result.get("body");
					rec.putAll(codes);
				}
				
				SimpleSave save = new SimpleSave();
				// SimpleSave receives the whole request, whose body is rec.
				save.execute(req, res, ctx);
				
				// Only after an update is the user profile's name synced, keyed by personId.
				if("update".equals(op)){
					Map<String,Object> data=new HashMap<String,Object>();
					data.put("id", personId);
					data.put("name",rec.get("personName"));
					UserUtilService.updateUserProfile(data);
				}
				// Records whose sender is "bship-mdm" are not published.
				if (AppContextHolder.containBean("platformDataPub")&&!"bship-mdm".equals(rec.get("sender"))) {
					PlatformDataPubInterface pdp=(PlatformDataPubInterface)AppContextHolder.getBean("platformDataPub");
					pdp.pubPersonnelData(rec,  op);
				}
			}
		}
	}
	
	/**
	 * 人员注销操作
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	 public void  doLogoff(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException{
		// "pkey" carries the personId.
		String personId  =(String)req.get("pkey");
		boolean f = UserUtilService.checkUserRoles(personId, ctx);//true 可以注销 false不能注销
		if(!f){
			int code=550;
			String msg="本人员已关联用户信息,不允许注销!";
			res.put("code", code);
			res.put("msg", msg);
			return;
		}
		else{
			 StringBuffer hql1=new StringBuffer();
			 hql1.append("update ").append(EntryName).append(" set logoff=? where personId=?");
			 Session ss=null;
			 if(ctx.has("$dbSession"))
				ss=(Session)ctx.get("$dbSession");
			 else
				throw new DataAccessException("MissingDatebaseConnection");
			 try{
				 // Sets the logoff flag to "1"; doRecover sets it back to "0".
				 ss.createQuery(hql1.toString()).setParameter(0,"1").setParameter(1, personId).executeUpdate();
				 //checkUser 返回 false 时删除对应的用户记录
				 if(!UserUtilService.checkUser(personId, ctx)){
					 StringBuffer hql2=new StringBuffer();
					 hql2.append("delete from ").append("User").append(" where ").append("id").append("=?");
					 ss.createQuery(hql2.toString()).setParameter(0, personId).executeUpdate();	 
				 }
			 }catch(Exception e){
		        	ss.getTransaction().rollback();
		            throw new DataAccessException(e.getMessage(),e);
		         }
		    res.put("code", 200);
		    res.put("msg", "success");
		    // The success response is set before the photo file is removed. getFileName returns
		    // null when the id would leave the photo directory, and deleteFile ignores null.
		    deleteFile(getFileName(picPath, personId));
			if (AppContextHolder.containBean("platformDataPub")) {
				PlatformDataPubInterface pdp=(PlatformDataPubInterface)AppContextHolder.getBean("platformDataPub");
				pdp.pubPersonnelLogoff(personId);
			}
		}
	}
	 
	    /**
	     * 修改当前用户头像路径，原头像为空或默认头像时同时更新人员表中的photo路径
	     * @param req
	     * @param res
	     * @param ctx
	     * @throws ServiceException
	     */
	    private void doPicChange(Map<String, Object> req, Map<String, Object> res,
				Context ctx) throws ServiceException {
	    	// The person is taken from the current login token, not from the request.
	    	UserRoleToken token = UserRoleToken.getCurrent();
			String personId = token.getUserId();//当前人员
			User user=null;
			try {
				user = AccountCenter.getUser(personId);
			} catch (ControllerException e) {
				res.put("code", 404);
				res.put("msg", e.getMessage());
				return;
			}
			String img =user.getPhoto();
			// The new path is always picPath/personId.jpg. The table's photo column changes only
			// when the current photo is empty or contains "default"; otherwise only the User
			// object and the response get the new path.
			String fileName=picPath+File.separator+personId+SUFFIX;
			if(StringUtils.isEmpty(img)||img.contains("default")){
				 StringBuffer hql=new StringBuffer();
				 hql.append("update ").append(EntryName).append(" set photo=? where personId=?");
				 Session ss=null;
				 if(!ctx.has("$dbSession"))
					throw new DataAccessException("MissingDatebaseConnection");
				 ss=(Session)ctx.get("$dbSession");
				 try{
					 ss.createQuery(hql.toString()).setParameter(0,fileName).setParameter(1, personId).executeUpdate();
				 }catch(Exception e){
			        	ss.getTransaction().rollback();
			            throw new DataAccessException(e.getMessage(),e);
			         }
			}
			
			 user.setPhoto(fileName);
			 res.put("picPath", fileName);
			 res.put("code", 200);
			 res.put("msg", "头像修改成功");
		}

		@SuppressWarnings("unchecked")
		private void doQuery(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
	    	SimpleQuery qc=new SimpleQuery();
	    	qc.execute(req, res, ctx);
	    	// SimpleQuery leaves the rows under res "body", and the filter below removes rows from
	    	// that same list in place.
	    	List<Map<String, Object>> records =(List<Map<String, Object>>) res.get("body");
	    	String queryType = (String) req.get("queryType");
	    	// Filtering happens only when both queryType and userRef are non-empty.
	    	if(!S.isEmpty(queryType) && records!=null){
	    		//读取配置的组织机构字典
	    		XMLDictionary xmlDic = DicToXMLDic.toXMLDictionary(ConfigDicConstants.OrganDic);
	    		//根据组织机构代码过滤人员信息
	    		String ref = (String) req.get("userRef");
	    		if(!S.isEmpty(ref)){
	    			// The allowed organization codes are ref itself plus the keys getSlice returns
	    			// for ref. Rows whose organizCode is not among them are dropped.
	    			List<DictionaryItem> items =  xmlDic.getSlice(ref,0, null);
	    			List<String> folders = new ArrayList<String>();
	    			folders.add(ref);
	    			for(DictionaryItem item:items){
	    				folders.add(item.getKey());
	    			}
	    			Iterator<Map<String, Object>> iterator = records.iterator();
	    			while(iterator.hasNext()){
	    				Map<String, Object> m = iterator.next();
	    				if(!folders.contains((String)m.get("organizCode")))
	    					iterator.remove();
	    			}
	    		}
	    	}
	    }

		private void doRecover(Map<String, Object> req,
				Map<String, Object> res, Context ctx) throws ServiceException{
			// Clears the logoff flag to "0". Unlike doLogoff, it checks no roles and publishes
			// nothing.
			String personId  =(String)req.get("pkey");
			 StringBuffer hql=new StringBuffer();
			 hql.append("update ").append(EntryName).append(" set logoff=? where personId=?");
			 Session ss=null;
			 if(ctx.has("$dbSession"))
				ss=(Session)ctx.get("$dbSession");
			 else
				throw new DataAccessException("MissingDatebaseConnection");
			 try{
				 ss.createQuery(hql.toString()).setParameter(0,"0").setParameter(1, personId).executeUpdate();
			 }catch(Exception e){
		        	ss.getTransaction().rollback();
		            throw new DataAccessException(e.getMessage(),e);
		         }
		    res.put("code", 200);
		    res.put("msg", "success");
		}
	    
	    /**
	     * 编码
	     * @param req
	     * @param res
	     * @param ctx
	     * @throws DataAccessException 
	     */
		private void doEncode(Map<String, Object> req,
				Map<String, Object> res, Context ctx) throws DataAccessException{
	    	// Both codes come from personName, and an empty name gives "" for each. The result
	    	// goes under res "body" through setCode.
	    	String name = (String) req.get("personName");
	    	String wbCode = getCode(name, "wbCode", ctx);
	    	String jxCode = getCode(name, "jxCode", ctx);
	    	Map<String, Object> rec=new HashMap<String, Object>();
	    	rec.put("wbCode", wbCode);
	    	rec.put("jxCode", jxCode);
	    	setCode(res, 200, "success", rec);
			
	    }
	    
	    
	    private String getCode(String name, String type, Context ctx) throws DataAccessException{
	    	
	    	StringBuffer sb=new StringBuffer();
	    	if(StringUtils.isEmpty(name))
	    		return "";
	    	// Keeps only ASCII letters, digits and CJK ideographs in the range U+4E00 to U+9FA5.
	    	name = name.replaceAll("[^a-zA-Z0-9\u4E00-\u9FA5]", "");
	    	char[] array = name.toCharArray();
			// A two-character jxCode piece can overshoot the limit. For example, nine ASCII
			// characters and then one ideograph give 9 + 2 = 11 characters; the loop ends and the
			// code is trimmed to 10.
			for (int i = 0; i < array.length && sb.length()<MAX_LENGTH; i++) {
				char c = array[i];
				// After the filter, only ASCII letters and digits fall at or below 128.
				if(((int) c) <= 128){//处理ASC字符（数字以及26个字母）
					sb.append(c);
				} else { //处理汉字
					String v = getCEHM(c, type,ctx);
					if(!S.isEmpty(v)) {
						sb.append(v);
					}
				}
			}
			return (sb.length() > MAX_LENGTH ? sb.substring(0, MAX_LENGTH).toUpperCase() : sb.toString().toUpperCase());
	    	
	    }
		
		 @SuppressWarnings("unchecked")
		private String getCEHM(char c, String type,Context ctx) throws DataAccessException{
		    	
			 Session ss=null;
			 if(ctx.has("$dbSession"))
				ss=(Session)ctx.get("$dbSession");
			 else
				throw new DataAccessException("MissingDatebaseConnection");
			 try{
				 
				 Map<String, Object> cached;
				 // The lock covers only the get and the put, so two threads may both query the
				 // same character; the last put wins.
				 synchronized(CEHM){
					 cached = CEHM.get(c);
				 }
				 if(cached == null){
					 Map<String, Object> hm = null;
					 String hql="from PUB_CharacterEncoding where hzCode = ?";
					 // Only the first row that matches is used.
					 List<Map<String, Object>> list=ss.createQuery(hql).setParameter(0, String.valueOf(c)).list();
					 if(list.size()>0)
						 hm = (Map<String, Object>)list.get(0);
					 else //如果在编码数据库中找不到，则返回空串
				       	  return "";
					 synchronized(CEHM){
						 CEHM.put(c, hm);
					 }
					 cached = hm;
				    }
				   Object value = cached.get(type);	
				   // A null or empty value returns null, and getCode skips it. wbCode keeps the
				   // first character uppercased, and any other type keeps the first two
				   // characters.
				   if(value == null || S.isEmpty(String.valueOf(value))){
					   return null;
				   }
				   String ch  =value.toString();
				   if(type.equals(WB))
					   return ch.substring(0,1).toUpperCase();
				   else
					   return ch.substring(0,2);
				 
			 }catch(Exception e){
		            throw new DataAccessException(e.getMessage(),e);
		         }
		    	
		    }
	
	    private boolean checkUnique(String field,Map<String, Object> rec,Context ctx, String op) throws DataAccessException{
			// An empty value is never reported as a duplicate.
			String value=(String) rec.get(field);
			if(!S.isEmpty(value)){
				// On update, the query counts other persons holding the value. A count above zero
				// means it is taken.
				if(!"create".equals(op)){
						//修改时排除当前人员自身
					String personId =(String) rec.get("personId");
					StringBuffer hql=new StringBuffer(); 
					hql.append("select count(*) from ").append(EntryName).append(" where ").append(field).append("=? and personId !=?");
					Session ss=null;
				 	if(ctx.has("$dbSession"))
						ss=(Session)ctx.get("$dbSession");
					 else
						throw new DataAccessException("MissingDatebaseConnection");
					try{
						List<?> ls=ss.createQuery(hql.toString()).setParameter(0, value).setParameter(1, personId).list();
						// count(*) returns a single Long row.
						long totalCount = (Long) ls.iterator().next();
						if(totalCount<=0)
							return false;
						else
							return true;
					}catch(Exception e){
						   throw new DataAccessException(e.getMessage(),e);
					}
						
				}else{
					// On create, the count covers the whole table through TotalCountUtil.
					long count =  TotalCountUtil.getTotalCount(EntryName, field, value, ctx);	
				    if(count>0)
				        return true;
				    }
				}
			 return false;
		 }
	    
	    /**
	     * Copies in 1 KB chunks. An IOException is rethrown as a ServiceException carrying only
	     * its message, and errors while closing are swallowed.
	     */
	    private void copyFile(String inpath,String outpath) throws ServiceException{
	    	FileInputStream in=null;
	    	FileOutputStream out=null;
	    	try{
				  in=new FileInputStream(inpath);
				  out=new FileOutputStream(outpath);
				  byte[] b=new byte[1024];
				  int t=0;
				  while((t=in.read(b))!=-1){
					  out.write(b, 0, t);
				  }
			   }catch(IOException e){
					throw new ServiceException(e.getMessage());
			   }finally{
				   try{
					  in.close();
					  out.close();
				  }catch(IOException e){
				  }
			 }
	    }
	    
	    /**
	     * A null name or a file that does not exist is ignored, and the result of delete is not
	     * checked.
	     */
	    private void deleteFile(String fileName){
	    	if(fileName==null)
	    		return;
	    	File f=new File(fileName);
	    	if(f.exists())
	    		f.delete();
	    }
	    
	    /**
	     * Resolves file against the real path of the current HTTP request and creates a single
	     * missing directory level. It returns null when the canonical target's parent is not that
	     * directory; for example, "../x" gives null, while "P001" gives homePath/P001.jpg.
	     */
	    private String getFileName(String file,String fileId){
	    	HttpServletRequest req=(HttpServletRequest)ContextUtils.get("$httpRequest");
	    	String homePath=req.getRealPath(file);
	    	File f =new File(homePath);
	    	if(!f.exists())
	    		f.mkdir();
	    	try{
	    		File target=new File(f,fileId+SUFFIX).getCanonicalFile();
	    		if(!f.getCanonicalFile().equals(target.getParentFile()))
	    			return null;
	    	}catch(IOException e){
	    		return null;
	    	}
	    	return homePath+File.separator+fileId+SUFFIX;
	    }
	    
	   public void setPicPath(String picPath) {
			this.picPath = picPath;
		}


		public void setTempPath(String tempPath) {
			this.tempPath = tempPath;
		}

		/**
		 * Body is written only when non-null, so an existing "body" stays in place.
		 */
		protected void setCode(Map<String, Object> res, int code, String msg,
				Object body) {
			res.put("code", code);
			res.put("msg", msg);
			if (body != null)
				res.put("body", body);
		}

}
