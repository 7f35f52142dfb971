/*
 * Keeps one shared table of name-to-value strings for the whole process. getInstance lazily
 * creates the single instance together with its static map, so every holder adds to, reads and
 * clears the same entries. Every other method needs getInstance to have run first.
 */
package com.velvetec.util;

import java.util.HashMap;
import java.util.Set;

public class AdditionalParamsContainer {

	private static AdditionalParamsContainer instance; 
	private static HashMap<String, String> container;
	
	private AdditionalParamsContainer(){
		
	}
	
	public static AdditionalParamsContainer getInstance(){
		
		if( instance == null ){
			instance = new AdditionalParamsContainer();
			container = new HashMap<String, String>();
		}
		
		return instance ;
	}
	
	public void addNewAttribute( String atrName, String atrValue ){		
		// Adding a name that is already present replaces its earlier value.
		container.put(atrName, atrValue);
	}
	
	public Set<String> getAttributeNames(){
		
		return container.keySet();
	}
	
	public String getAttributeValue( String atrName ){
		return container.get(atrName);		
	}
	
	public int getAmount(){
		return container.size();
	}
	
	public void clearContatiner(){
		container.clear();
	}
}
