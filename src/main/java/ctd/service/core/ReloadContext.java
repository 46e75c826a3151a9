/*
 * Rebuilds the server's cached configuration: each call resets, one after another, the app
 * configuration, dictionaries, roles, users, schemas and report schemas through their controllers.
 * It ignores the request and writes nothing to the response.
 */
package ctd.service.core;

import ctd.accredit.RolesController;
import ctd.accredit.UsersController;
import ctd.config.app.AppConfigController;
import ctd.config.reportSchema.ReportSchemaController;
import ctd.config.schema.SchemaController;
import ctd.dictionary.Dictionaries;
import ctd.util.context.Context;

import java.util.Map;

public class ReloadContext implements Service {

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) {

        AppConfigController.instance().reset();
        Dictionaries.instance().reset();
        RolesController.instance().reset();
        UsersController.instance().reset();
        SchemaController.instance().reset();
        ReportSchemaController.instance().reset();

    }
}
