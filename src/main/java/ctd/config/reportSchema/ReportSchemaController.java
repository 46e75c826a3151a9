package ctd.config.reportSchema;

import ctd.config.MultiConfigController;
import ctd.config.reportSchema.define.ReportSchema;
import ctd.config.reportSchema.define.ReportTypeUtil;
import ctd.util.context.Context;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created single controller for the "report" catalog that turns stored documents into
 * ReportSchema objects. Both getters return null when no define document is loaded, return a
 * cached schema when one exists, and otherwise build one from the config document for the id,
 * logging failures. getSchemaDynamic also chooses the schema class from the root "type" attribute
 * and passes a request context so its conditions are applied.
 */
public class ReportSchemaController extends MultiConfigController{

	private static final long serialVersionUID = 6622486275797349732L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ReportSchemaController.class);
	
	private static ReportSchemaController rsc;
	
	private ReportSchemaController(){
		super();
		// Sets the inherited calalog field to "report".
		calalog="report";
	}
	
	public static ReportSchemaController instance(){
		if(rsc==null){
			rsc=new ReportSchemaController();
		}
		return rsc;
	}
	
    public ReportSchema getSchema(String id){
    	if(this.defineDoc==null)
    		return null;
    	ReportSchema schema=(ReportSchema)this.cache.get(id);
    	if(schema==null)
    	{
	    	Document doc=this.getConfigDoc(id);
	    	if(doc!=null){
				try{
					// Schema is assigned before setDefineDoc, so if parsing throws, the partly
					// filled schema is still returned.
					schema=new ReportSchema();
					schema.setDefineDoc(doc);
				}catch(Exception e){
					e.printStackTrace();
					LOGGER.error("can't init reportSchema for["+id+"]:", e);
				}
			}else{
				LOGGER.error("reportSchema ["+id+"] load failed.");
			}
    	}
    	return schema;
    }
    
    public ReportSchema getSchemaDynamic(String id, Context ctx){
    	if(this.defineDoc==null)
    		return null;
    	ReportSchema schema=(ReportSchema)this.cache.get(id);
    	if(schema==null){
    		Document doc=this.getConfigDoc(id);
    		if(doc!=null){
    			Element el = doc.getRootElement(); 
    			try{
    				if(el.attributeValue("type") == null){
    					schema=new ReportSchema();
    				}
    				else{
    					String clsName = el.attributeValue("type");
    					// A type ReportTypeUtil recognises is mapped to a class in the define
    					// package; any other value is used as given as a class name.
    					if(ReportTypeUtil.hasType(clsName)){
    						clsName = "ctd.config.reportSchema.define."+ReportTypeUtil.getReportClass(clsName);
    					}
    					if (!StringUtils.isEmpty(clsName)) {
    						try {
    							schema = (ReportSchema) Class.forName(clsName).newInstance();
    						} catch (Exception e) {
    							e.printStackTrace();
    							LOGGER.error("ReportDefine for [" + clsName
    									+ "] create instance failed:", e);
    						} 
    					}
    				}
					// When instantiation failed, schema is null here; the resulting exception is
					// caught by the outer handler and null is returned.
					schema.setDefineDoc(doc, ctx);
				}catch(Exception e){
					e.printStackTrace();
					LOGGER.error("can't init reportSchema for["+id+"]:", e);
				}
			}else{
				LOGGER.error("reportSchema ["+id+"] load failed.");
			}
    	}
    	return schema;
    }
	
}
