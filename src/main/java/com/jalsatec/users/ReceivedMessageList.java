/*
 * Holds one entry of the message inbox: its id, company label, send date string and a read flag.
 * getAgo formats the date the same way ReceivedMessageDetail does.
 */
package com.jalsatec.users;

import com.jalsatec.users.tools.Formatos;

import java.text.ParseException;

public class ReceivedMessageList {
	private Integer id;
	private CharSequence company;
	private String date;
	private int read;

	public ReceivedMessageList(Integer id, CharSequence company, String date, Integer read)
	{
		this.id=id;
		this.company=company;
		this.date=date;
		// The Integer argument is unboxed into the int field, so passing a null read value throws
		// NullPointerException.
		this.read=read;
	}

	public Integer getId()
	{
		return id;
	}

	public CharSequence getCompany()
	{
		return company;
	}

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

	/**
	 * Only 0 counts as unread; any other value, for example 1 or -1, returns true.
	 */
	public Boolean getRead()
	{
		if(read==0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
