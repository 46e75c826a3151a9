/*
 * Holds one process-wide Mongo client, built on the first init call from the server.configServerIp
 * and server.configServerPort values of the staticInitContext bean; getMongo and isReady let
 * collectors check for the client and share it.
 */
package ctd.util;

import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.MongoOptions;
import com.mongodb.ServerAddress;

import ctd.util.context.Context;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;

public class MongoUtil {

	private static boolean isReady = false;
	private static Mongo m;
	
	public static final int DEFAULT_PORT = 27017;
	
	public static void init() throws UnknownHostException, MongoException, IOException{
		 if(m==null){
			 ApplicationContext wac = AppContextHolder.get();
             Context ctx = (Context) wac.getBean("staticInitContext");
             String cfgServerIp = ctx.value("server.configServerIp");
             String cfgServerport = ctx.value("server.configServerPort");
             // A blank port falls back to 27017; a blank IP leaves the client null and isReady
             // false.
             if(StringUtils.isEmpty(cfgServerport)){
            	 cfgServerport = String.valueOf(DEFAULT_PORT);
             }
             if(!StringUtils.isEmpty(cfgServerIp)&&!StringUtils.isEmpty(cfgServerport)){
            	 int port = Integer.valueOf(cfgServerport);
            	 m = create(cfgServerIp,port);
            	 // Listing database names forces a round trip to the server; if it throws, m is
            	 // already set, isReady stays false, and later init calls skip setup.
            	 m.getDatabaseNames();
            	 isReady = true;
             }
		 }
	}

	private static Mongo create(String host,int port) throws UnknownHostException, MongoException {
		// Pool settings: 100 connections per host, up to 100 * 50 = 5000 threads may wait for a
		// connection, each for at most 10000 ms, with no automatic reconnect retry.
		MongoOptions mp = new MongoOptions();
		mp.autoConnectRetry = false;
		mp.connectionsPerHost = 100;
		mp.threadsAllowedToBlockForConnectionMultiplier = 50;
		mp.maxWaitTime = 10000;
		ServerAddress sa = new ServerAddress(host,port);
		Mongo svr = new Mongo(sa,mp);
		return svr;
	}
	
	public static Mongo getMongo(){
		return m;
	}

	public static boolean isReady() {
		return isReady;
	}


	public static void main(String[] args) throws UnknownHostException, MongoException {
		
	}

}
