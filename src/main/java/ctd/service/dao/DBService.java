/*
 * Base for services that use the Hibernate session ServiceExecutor keeps in the context. Setting
 * transactionSupport, false by default, makes the executor begin a transaction before execute.
 */
package ctd.service.dao;

import ctd.service.core.EventSupportService;

public abstract class DBService extends EventSupportService {
    protected boolean transactionSupport = false;
    protected boolean dataValidateBySchema = false;
    /**
     * These keys are non-final statics, so a change to one applies to every subclass.
     */
    protected static String PKEY = "pkey";
    protected static String BODY = "body";
    
    protected static String fieldName = "fieldName";
    protected static String fieldValue = "fieldValue";
    
    public boolean isTransactionSupport() {
        return transactionSupport;
    }

    public void setTransactionSupport(boolean transactionSupport) {
        this.transactionSupport = transactionSupport;
    }
    
    public boolean isDataValidateBySchema() {
        return dataValidateBySchema;
    }

    public void setDataValidateBySchema(boolean dataValidateBySchema) {
        this.dataValidateBySchema = dataValidateBySchema;
    }
}
