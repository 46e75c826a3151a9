/*
 * Represents a failed field check as a ServiceException with the fixed code 408 and message
 * ValidateFailed, keeping the readable failure text apart. The schema name and SchemaItem are
 * optional, set by constructor or setter, and getValidMessage folds them with the text into JSON.
 */
package ctd.validator;

import ctd.config.schema.SchemaItem;
import ctd.service.core.ServiceException;
import ctd.util.JSONUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class ValidateException extends ServiceException{
    private static final long serialVersionUID = -7089024171095878070L;
    
    private static final String VALID_MSG = "validMsg";
    /**
     * Transient, so a serialized and restored exception has no item and getValidMessage then
     * leaves out id and alias.
     */
    private transient SchemaItem item;
    private String schemaName;
    private final static int VALIDATE_CODE = 408;
    private final static String VALIDATE_MSG = "ValidateFailed";
    
    private String validMsg;
    
    public ValidateException(String msg){
        super(VALIDATE_CODE,VALIDATE_MSG);
        this.validMsg = msg;
    }
    public ValidateException(String msg,String schemaName){
        this(msg);
        this.schemaName = schemaName;
    }
    public ValidateException(String msg,SchemaItem item,String schemaName){
        this(msg);
        this.item = item;
        this.schemaName = schemaName;
    }
    public void setSchemaName(String schemaName){
        this.schemaName = schemaName;
    }
    public void setItem(SchemaItem item){
        this.item = item;
    }
    public SchemaItem getItem(){
        return this.item;
    }
    /**
     * Puts validMsg always, schema only when the name is non-empty, and id and alias only when an
     * item is set.
     */
    public String getValidMessage(){
        HashMap<Object,Object> m = new HashMap<Object,Object>();
        try {
            m.put(VALID_MSG, this.validMsg);
            if(!StringUtils.isEmpty(schemaName))
                m.put("schema", schemaName);
            if(item != null){
                m.put("id", item.getId());
                m.put("alias", item.getAlias());
            }
            return JSONUtils.writeValueAsString(m);    
        } catch (Exception e) {
            // Any failure while building or writing the JSON yields an empty object instead of an
            // exception.
            return "{}";
        }
        
        
    }
}
