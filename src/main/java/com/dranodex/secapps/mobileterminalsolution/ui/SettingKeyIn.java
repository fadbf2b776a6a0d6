/*
 * Shows a single on/off combo for key-in credit entry and saves each change to TerminalSettings at
 * once.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingKeyIn extends InputFormActivity 
{
	private void openSplash()
	{		
		// The stored flag becomes combo position 2 when enabled and 1 when not.
		int keyinParse = TerminalSettings.isKeyinCredit(getActivity()) ? 2 : 1;		
		
		ComboItem comboItem = null;
		
		comboItem = new ComboItem(1000, "키인 사용 유무", "비사용", "사용", keyinParse);
		this.addComboItem(comboItem);
		
		setListener(new NavigableActivity.ResultListener(){

			@Override
			public void onResult(int iResultCode, int iItemID, int iInputValue) {
				switch(iResultCode)
				{
				// Only combo changes (31004) are handled; other result codes are ignored.
				case 31004 :
					try
					{
						if(iItemID == 1000)
						{
							// Only position 2 enables key-in; every other value stores false.
							if(iInputValue == 2)
							{
								TerminalSettings.setKeyinCredit(SettingKeyIn.this.getActivity(), true);
							}else
							{
								TerminalSettings.setKeyinCredit(SettingKeyIn.this.getActivity(), false);
							}
						}
					}
					catch (Exception e)
					{
						Logger.logException(e);
					}
					break;
				}
			}
			
		});
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setTitle("키인 설정");
		
		
		this.openSplash();
	}
}
