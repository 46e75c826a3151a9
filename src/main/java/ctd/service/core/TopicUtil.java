/*
 * Dispatches the topic operation named by the request's op to a new Publisher each time: list
 * topics, list a topic's subscribers, create, remove or update. Every operation writes its result
 * under body. Create, remove and update throw ServiceException 500 when the Publisher returns
 * false. An op matching none of the names leaves the response untouched. The topic id is read from
 * different places: listing subscribers uses enName, removal uses eName, and create and update
 * read enName from the nested body map.
 */
package ctd.service.core;

import ctd.dictionary.Dictionaries;
import ctd.publisher.rpc.Publisher;
import ctd.util.S;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicUtil implements Service{

	@Override
	public void execute(Map<String, Object> request,
			Map<String, Object> response, Context ctx) throws ServiceException {
		String op = (String) request.get("op");
		if(op.equals("getTopics")){
			getTopics(response);
		}
		if(op.equals("getListData")){
			getListData(request,response);
		}
		if(op.equals("create")){
			publishTopic(request,response);
		}
		if(op.equals("remove")){
			removeTopic(request,response);
		}
		if(op.equals("update")){
			updateTopic(request,response);
		}
	}
	
	public void getListData(Map<String, Object> request,Map<String, Object> response){
		String topicId = (String) request.get("enName");
		String domain = (String) request.get("domain");
		Publisher pb = new Publisher();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<String> l = pb.getSubscribers(domain,topicId);
		for(String desc : l){
			Map<String,Object> m = new HashMap<String,Object>();
			// The domain is the text before the first dot of each subscriber descriptor.
			m.put("domain", desc.split("\\.")[0]);
			m.put("ip", desc.replaceAll(".*?((\\d{0,3}\\.){3}\\d{0,3}).*", "$1"));
			list.add(m);
		}
		response.put("body", list);
	}
	
	public void removeTopic(Map<String, Object> request,Map<String, Object> response) throws ServiceException{
		String topicId = S.obj2String(request.get("eName"));
		String domain = S.obj2String(request.get("domain"));
		Publisher pb = new Publisher();
		boolean result = pb.removeTopic(domain,topicId);
		// A false result is reported with a message saying the topic is already subscribed.
		if(!result) throw new ServiceException(500, "删除失败,该主题已经被订阅");
		response.put("body", result);
	}
	
	public void updateTopic(Map<String, Object> request,Map<String, Object> response) throws ServiceException{
		// The nested body map must hold enName, cnName and domain; a missing key fails at toString
		// with a NullPointerException.
		Map<String,Object> map = (Map<String, Object>) request.get("body");
		String topicId = map.get("enName").toString();
		String topicDesc = map.get("cnName").toString();
		String domain = map.get("domain").toString();
		Publisher pb = new Publisher();
		boolean result = pb.updateTopic(domain, topicId, topicDesc);
		if(!result) throw new ServiceException(500, "删除失败,该主题已经被订阅");
		response.put("body", result);
	}
	
	public void publishTopic(Map<String, Object> request,Map<String, Object> response) throws ServiceException{
		Map<String,Object> map = (Map<String, Object>) request.get("body");
		String topicId = map.get("enName").toString();
		String topicDesc = map.get("cnName").toString();
		String domain = map.get("domain").toString();
		Publisher pb = new Publisher();
		boolean result = pb.publishTopic(domain, topicId, topicDesc);
		// A false result is reported with a message suggesting the topic may already exist.
		if(!result) throw new ServiceException(500, "新建失败,请查看是否已经存在该主题");
		response.put("body", result);
	}
	
	public void getTopics(Map<String, Object> response){
		Publisher pb = new Publisher();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String, String> topics = pb.getTopics();
		for(Map.Entry<String, String> e : topics.entrySet()){
			Map<String,Object> m = new HashMap<String,Object>();
			// Topic keys have the form "domain/topicId", so "hr/admission" gives domain "hr" and
			// enName "admission"; a key without "/" fails at index 1.
			String domain = e.getKey().split("/")[0];
			m.put("domain", domain);
			// domain_text is the display text for the domain from the "domain" dictionary.
			m.put("domain_text", Dictionaries.instance().getDic("domain").getText(domain));
			m.put("enName", e.getKey().split("/")[1]);
			m.put("cnName", e.getValue());
			list.add(m);
		}
		response.put("body", list);
	}

}
