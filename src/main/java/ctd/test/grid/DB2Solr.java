/*
 * Service that rebuilds the "core1" search index from the ehr_areagrid region table and reports
 * progress. A request with a non-empty "start" launches a rebuild if none is running, and any
 * other request returns the current percent and finished flag. The rebuild clears the index, then
 * adds one document per region code that the code rule places in a layer, carrying its name,
 * parent key and pinyin code.
 */
package ctd.test.grid;

import ctd.dictionary.CodeRule;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.S;
import ctd.util.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrServer;
import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wl.searchcore.SolrServerFactory;
import wl.searchcore.helper.SolrHelper;

public class DB2Solr extends DBService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DB2Solr.class);
	/**
	 * Created lazily on the first request and kept on this service instance, so progress survives
	 * between calls.
	 */
	private SyncSolr syncSolr;

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		try {
			if (syncSolr == null) {
				syncSolr = new SyncSolr();
			}
			String op = (String) req.get("start");
			if (StringUtils.isEmpty(op)) {
				res.put("body", new HashMap<String, Object>() {
					{
						put("percent", syncSolr.getPercent());
						put("finished", syncSolr.isFinished());
					}
				});
			} else {
				if (syncSolr.isFinished()) {
					// shoot runs on the calling thread, so the start request returns only after
					// the whole rebuild has ended.
					syncSolr.shoot(ctx);
				}
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	private class SyncSolr {
		private long total;
		private long current;
		private boolean finished = true;

		public void shoot(Context ctx) {
			try {
				finished = false;
				//clear
				SolrServer solr = new SolrServerFactory().getSolrServer("core1");
				solr.deleteByQuery("*:*");
				solr.commit();
				LOGGER.info("clear done.");
				SolrHelper sh = new SolrHelper("core1");
				// Same code rule string as SolrSave, so parent keys built here match those written
				// when a single region is saved.
				CodeRule cr = new CodeRule("2,2,2,3,3,3,3,3,3");
				Session ss = (Session) ctx.get("$dbSession");
				Query q = ss.createSQLQuery("select REGIONCODE,REGIONNAME,PYCODE from ehr_areagrid");
				@SuppressWarnings("unchecked")
				List<Object[]> list = q.list();
				total = list.size();
				int i= 0;
				for (Object[] d : list) {
					Map<String, Object> m = new HashMap<String, Object>();
					String k = S.obj2String(d[0]);
					String v = S.obj2String(d[1]);
					if (!StringUtils.isEmpty(k)) {
						int layer = cr.indexOfLayer(k);
						// Codes the rule cannot place (index -1) are skipped but still count
						// toward progress.
						if (layer > -1) {
							m.put("key", k);
							m.put("text", v);
							m.put("parentKey", cr.getParentKey(k));
							m.put("pyCode", S.obj2String(d[2]));
							sh.update(m, false);
						}
					}
					
					i++;
					// Progress is published every 100 rows and on the last row; with 250 rows,
					// current becomes 100, 200, then 250.
					if (i % 100 == 0 || i == total) {
						current = i;
					}
				}
				sh.commit();
				finished = true;
			} catch (Exception e) {
				// A failure still sets finished, so a later start request can run the rebuild
				// again.
				finished = true;
				LOGGER.error(e.getMessage(), e);
			}

		}

		public int getPercent() {
			if (total == 0) {
				return 100;
			}

			// The division is integral before rounding: current 50 of total 300 gives 5000 / 300 =
			// 16. A zero total, as before any run, returns 100 and avoids dividing by zero.
			return Math.round(current * 100 / total);
		}

		public boolean isFinished() {
			return finished;
		}
	}

}
