/*
 * Edits the log server IP and port with an on-screen keypad and saves each field to ConnInfoPrefs
 * when its enter button is pressed. openSplash builds the fields from stored values and routes
 * keypad presses to onServerAction. onServerAction edits the focused field's text, saves it under
 * the key at the same index in settingKeys, and reloads the logger's server settings after the
 * port is saved. A 31003 result throws away unsaved edits by reloading the focused field from
 * storage.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.ConnInfoPrefs;
import com.dranodex.secapps.util.Logger;

public class SettingLogServer extends InputFormActivity 
{
	/**
	 * Kept parallel to settingKeys: items[i] is saved under, and reloaded from, settingKeys[i].
	 */
	private InputItem[] items = null;
	private String[] settingKeys = null;
	
	private void openSplash()
	{
		InputItem[] items = new InputItem[]
        		{
        			new InputItem(1001, "서버 IP", ConnInfoPrefs.getConnInfo(this.getActivity(), "ConnLogServerIP1"), 17, 3),
        			new InputItem(1101, "서버 PORT", ConnInfoPrefs.getConnInfo(this.getActivity(), "ConnLogServerPort1"), 17, 3)        			
        		};
		
		MessageItem[] msg = new MessageItem[]
	    		{ 
	    	       new MessageItem(2001, 3, "로그 서버 전송 IP/PORT를 설정하세요.")
	             };
		
		this.settingKeys = new String[]
		{
			"ConnLogServerIP1",
			"ConnLogServerPort1",
			"ConnLogServerPort1",
			"ConnLogServerPort1",
		};
		
		this.items = items;
		int iMsgIndex = 0;	
		
		for(int i = 0; i < this.items.length; i++)
		{
			// A message row goes before every fourth input; with two inputs only i = 0 adds one,
			// which uses the single entry in msg.
			if(i % 4 == 0)
			{
				this.addMessageItem(msg[iMsgIndex]);
				iMsgIndex++;
			}
			this.addInputItem(this.items[i]);
		}
		
		this.showKeypad();
		this.selectInputItem(1001);
		
		
		this.setListener(new NavigableActivity.ResultListener(){

			@Override
			public void onResult(int iResultCode, int iItemID, int iInputValue) {
				switch(iResultCode)
				{
				case 31003 :
					try
					{
						// Finds the focused field's index to look up its storage key, then
						// restores the saved value and keeps focus on iItemID.
						for(int i = 0; i < SettingLogServer.this.items.length; i++)
						{
							if(SettingLogServer.this.items[i].getId() == SettingLogServer.this.getFocusedId())
							{
								SettingLogServer.this.getInputItem(SettingLogServer.this.getFocusedId()).setValue(ConnInfoPrefs.getConnInfo(SettingLogServer.this.getActivity(), SettingLogServer.this.settingKeys[i]));
								SettingLogServer.this.refreshInputItem(SettingLogServer.this.getFocusedId());
								SettingLogServer.this.showTimedMessage("값을 변경하시려면, 키패드로 입력 뒤 [입력]버튼을 눌러주세요.");
								SettingLogServer.this.selectInputItem(iItemID);
							}
						}
					}
					catch(Exception e)
					{
						Logger.logException(e);
					}
					break;
				case 31005 :
					try
					{
						SettingLogServer.this.onServerAction(iItemID, iInputValue);
					}
					catch (Exception e) {
						Logger.logException(e);
					}
					break;
				}
			}
			
		});
	}
	
	public void onServerAction(int iButtonCode, int iInputValue)
	{
		InputItem item;
		String strInputValue = "";
		
		Logger.logActivity(this.getActivity());
		switch(iButtonCode)
		{
		case 11000 :
		case 11001 :
		case 11002 :
		case 11003 :
		case 11004 :
		case 11005 :
		case 11006 :
		case 11007 :
		case 11008 :
		case 11009 :
			
			item = this.getInputItem(this.getFocusedId());
			if(item != null)
			{
				strInputValue = item.getValue();
				
				// Only the IP and port fields take input; any other focus returns without change.
				if(1001 == this.getFocusedId())
				{
					// The keypad value is appended as a character code; e.g. 55 appends '7',
					// turning "19" into "197".
					strInputValue += String.valueOf((char)iInputValue);
				}
				else if(1101 == this.getFocusedId())
				{
					strInputValue += String.valueOf((char)iInputValue);
				}
				else return;
				item.setValue(strInputValue);
				this.refreshInputItem(this.getFocusedId());
			}
			break;
		case 11012 : //지우기
			item = this.getInputItem(this.getFocusedId());
			if(item != null)
			{
				strInputValue = item.getValue();
				
				// Backspace on an empty field does nothing.
				if(strInputValue.length() > 0)
				{
					strInputValue = strInputValue.substring(0, strInputValue.length() - 1);
					item.setValue(strInputValue);
					this.refreshInputItem(this.getFocusedId());
				}
			}
			break;
		case 11013 : //종료
			this.finish();
			break;
		case 11014 : //입력
			item = this.getInputItem(this.getFocusedId());
			if(item != null)
			{
				for(int i = 0; i < this.items.length; i++)
				{
					if(this.items[i].getId() == this.getFocusedId())
					{
						// Only the focused field is saved; the other keeps its unsaved text.
						ConnInfoPrefs.saveConnInfo(this.getActivity(), this.settingKeys[i], this.items[i].getValue());
						
						// Saving the port reloads the logger's server settings; saving the IP
						// instead moves focus to the next field, the port.
						if(this.getFocusedId() == 1101)
						{
							this.showTimedMessage("디버그 서버/포트를 다시 설정합니다...");
							Logger.reloadServerSettings(this.getActivity());
						}
						else
						{
							if(i + 1 < this.items.length)
							{
								this.selectInputItem(this.items[i + 1].getId());
								return;
							}
						}
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setTitle("로그 서버 설정");
		
		this.openSplash();
	}
}
