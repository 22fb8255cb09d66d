package com.obvibex.ographer.information;

import com.obvibex.ographer.map.MapDataIO;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents any information on a town or city, whether in the form of a document or note or information for an entity within the map.
 */
public class Information {
	protected String name;
	protected String text;
	public List<Information> children;//Should be folder, document, or note
	public UUID uuid;
	
	public Information(String title, String text, List<Information> c) {
		this(title,text,c, UUID.randomUUID());
	}	
	
	public Information(String title, String text, List<Information> c, UUID uuid) {
		name = title;
		this.text=text;
		this.children=c;
		this.uuid=uuid;
	}
	
	public void addChild(Information c){
		if (children==null)
			children = new ArrayList<Information>();
		children.add(c);
	}
	
	public void addChild(Integer i,Information c){
		if (children==null)
			children = new ArrayList<Information>();
		children.add(i,c);
	}
	
	public String toString(){
		return name;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String n){
		name = n;
	}
	
	public String generateInfo(){
		return "";
	}
	
	public void setText(String text){
		this.text=text;
	}

	public String getText() {
		return text;
	}
	
	public String getXMLString() {
		StringBuilder sb = new StringBuilder("<information uuid=\""+uuid.toString()+"\" type=\""+getClass().getName().substring(getClass().getName().lastIndexOf(".")+1)+"\" title=\""+MapDataIO.toEscapedXML(name)+"\">"
				+ "<![CDATA["+MapDataIO.toEscapedXML(text,false)+"]]>");
		
		if (children != null){
			for (Information i:children){
					sb.append("\n"+i.getXMLString());
			}
		}
		
		sb.append("\n</information>\n");

		return sb.toString();
	}

	public String getAdditionalWriteInfo(){
		return "";
	}
	
	public void writeXMLString(Writer w) throws IOException{
		String noControlCharText = text;
		noControlCharText = noControlCharText.replace("\u0002", "");

		w.write("<information uuid=\""+uuid.toString()+"\" type=\""+getClass().getName().substring(getClass().getName().lastIndexOf(".")+1)+"\" title=\""+MapDataIO.toEscapedXML(name)+"\""+ getAdditionalWriteInfo()+ "><![CDATA[" + noControlCharText + "]]>\n");
		w.flush();
		if (children != null){
			for (Information i:children){
				if (i==null)
					continue;
				i.writeXMLString(w);
			}
		}
		
		w.write("\n</information>\n");
	}
}
