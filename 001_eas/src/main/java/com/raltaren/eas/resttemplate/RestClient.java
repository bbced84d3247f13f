/*
 * Holds two standalone entry points: one times a long loop of empty appends on StringBuffer and
 * then on StringBuilder; the other posts a fixed JMS queue dependency query and splits the reply's
 * applications into publishers and subscribers.
 */
package com.raltaren.eas.resttemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestClient {

	public static void main1(String[] args){
		int N=77777777;
		StringBuffer sb;
		StringBuilder sb1;
		long t;
		sb=new StringBuffer();
		t=System.currentTimeMillis();
		int loop=N;
		while(loop-- > 0)
		sb.append("");
		System.out.println(System.currentTimeMillis()-t);
		
		sb1=new StringBuilder();
		t=System.currentTimeMillis();
		loop=N;
		while(loop-- > 0)
		sb1.append("");
		System.out.println(System.currentTimeMillis()-t);
	}
	public static void main(String[] args) {
		Map<String, String> vars = new HashMap<String, String>();
		StringBuilder publishers=new StringBuilder();
		StringBuilder subscribers=new StringBuilder();
		
		RestTemplate rt = new RestTemplate();
		// Adds Jackson and string converters after the defaults, so JSON request and response
		// bodies are handled.
		rt.getMessageConverters().add(new
				MappingJackson2HttpMessageConverter());
		rt.getMessageConverters().add(new StringHttpMessageConverter());
		String uri = "http://search-host.example:8080/searchutil/FindDependencies";
		FindDependencySubReq subReq=new FindDependencySubReq();
		subReq.setActType("JMS");
		subReq.setConURL("");
		subReq.setDestination("DEV.GPC.NAM.PS.LOCATIONVAR.LOAD.TRIGGER.RCV.Q.V10");
		subReq.setDesType("queue");
		subReq.setDomainName("GPC_DEV_02");
		FindDependencyReq req=new FindDependencyReq();
		req.setCorrelationID("12344");
		req.setOperationName("getJMSInfo");
		req.setReq(subReq);
		// Posts req as JSON and binds the reply into FindDependencyRes; vars is empty, so the URI
		// carries no template values.
		FindDependencyRes res = rt.postForObject(uri, req, FindDependencyRes.class, vars);
		System.out.println("ContentObj : "+res.getContentobj());
		System.out.println("Result obj : "+res.getResult());
		
		Iterator<FindDependencySubRes> iterator=res.getContentobj().iterator();
		while(iterator.hasNext()){
			FindDependencySubRes subRes=iterator.next();
			// Direction is compared exactly with "Publisher"; any other value, including a
			// different case, counts as a subscriber, and a null direction throws.
			if(subRes.getDirection().equals("Publisher")){
				// Names are separated by ";", since a name itself holds a ",".
				if(publishers.length() > 0)
					publishers.append(";");
				publishers.append(subRes.getAppName());
			}else{
				// The separator goes before every name but the first, so A then B gives "A;B".
				if(subscribers.length() > 0)
					subscribers.append(";");
				subscribers.append(subRes.getAppName());
			}
		}
		System.out.println("PUBLISHERS :"+publishers);
		System.out.println("SUBSCRIERS : "+subscribers);

	}

}
