/*
 * Posts a dependency lookup for one JMS queue to a remote search endpoint with RestTemplate, then
 * sorts the returned entries into publisher and subscriber application names and prints both
 * lists. A separate method times appends on StringBuffer against StringBuilder.
 */
package com.raltaren.eas.resttemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestClient {

	// Times the same number of appends on StringBuffer and on StringBuilder.
	public static void main1(String[] args) {
		
	int iterations=77777777;	
	StringBuffer sb=new  StringBuffer();
	long  start=System.currentTimeMillis();
	int count=iterations;
	// The post-decrement compares the old value with 0, so the body runs exactly iterations times;
	// a count of 3 runs it for 3, 2 and 1.
	while(count --> 0){
		
		// Appending the empty string leaves the buffer empty, so only the per-call cost is timed.
		sb.append("");
	}
	System.out.println (System.currentTimeMillis()-start);
	
	
	StringBuilder sbb=new  StringBuilder();
	start=System.currentTimeMillis();
	int count2=iterations;
	while(count2 --> 0){
		
		sbb.append("");
	}
	System.out.println (System.currentTimeMillis()-start);
	}

	public static void main(String[] args) {

		Map<String, String> uriVar = new HashMap<String, String>();
		StringBuilder publishers=new StringBuilder();
		StringBuilder subscribers=new StringBuilder();

		RestTemplate rest = new RestTemplate();
		// Converters are appended after the defaults, so the request object is sent as JSON and
		// the reply is mapped onto FindDependencyRes.
		rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		rest.getMessageConverters().add(new StringHttpMessageConverter());
		String url = "http://app-server.example:8080/searchutil/FindDependencies";
		FindDependencySubReq subReq = new FindDependencySubReq();
		subReq.setActType("JMS");
		subReq.setConURL("");
		subReq.setDestination("DEV.GPC.NAM.PS.LOCATIONVAR.LOAD.TRIGGER.RCV.Q.V10");
		subReq.setDesType("queue");
		subReq.setDomainName("GPC_DEV_02");

		FindDependencyReq req = new FindDependencyReq();
		req.setCorrelationID("12344");
		req.setOperationName("getJMSInfo");
		req.setReq(subReq);


		// uriVar stays empty, so the URL is used as written.
		FindDependencyRes response = rest.postForObject(url, req, FindDependencyRes.class, uriVar);
		System.out.println("ContentObj : " + response.getContentobj());
		System.out.println("Result obj : " + response.getResult());
		Iterator<FindDependencySubRes> it = response.getContentobj().iterator();
		while(it.hasNext()){
		FindDependencySubRes subres=it.next();
		// Any direction other than exactly "Publisher" counts as a subscriber.
		if(subres.getDirection().equals("Publisher")){
			// Names are separated by ";", since a name itself holds a ",".
			if(publishers.length() > 0)
				publishers.append(";");
			publishers.append(subres.getAppName());
		}else
		{
			if(subscribers.length() > 0)
				subscribers.append(";");
			subscribers.append(subres.getAppName());
		}
		
		}
		
		System.out.println("PUBLISHERS :"+publishers);
		System.out.println("SUBSCRIERS : "+subscribers);
	}

}
