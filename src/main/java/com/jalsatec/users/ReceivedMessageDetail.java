/*
 * Holds one message from a conversation thread: its id, sender name, body text, send date string
 * and a numeric sender type. The type decides which row layout MessageDetailAdapter picks for it.
 */
package com.jalsatec.users;

import com.jalsatec.users.tools.Formatos;

import java.text.ParseException;

public class ReceivedMessageDetail {
	private Integer id;
	private String sender, message, date;
	private Integer type;
	
	public ReceivedMessageDetail(Integer id, String sender, String message, String date, Integer type)
	{
		this.id=id;
		this.sender=sender;
		this.message=message;
		this.date=date;
		this.type = type;
	}
	
	public Integer getId()
	{
		return id;
	}
	
	public String getSender()
	{
		return sender;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * Formats the stored date string through Formatos.haceTiempo. If the date cannot be parsed, it
	 * prints the stack trace and returns an empty string.
	 */
	public String getAgo()
	{
		try {
			return Formatos.haceTiempo(this.getDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public String getDate()
	{
		return date;
	}

	public Integer getType(){
		return type;
	}
}
