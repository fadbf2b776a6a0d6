/*
 * Shows two on/off combos for installment settings and writes each change to TerminalSettings as
 * soon as it is made, with position 1 meaning off and 2 meaning on.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingInstallment extends InputFormActivity 
{
	/**
	 * Reads both flags into combo positions and adds the under-limit combo with a second argument
	 * that is true while installments are off, matching the hideEntry call below, then installs
	 * the change listener.
	 */
	private void openSplash()
	{
		
		
		int monthParse = 0;
		int monthSalesParse = 0;
		
		monthParse = TerminalSettings.isInstallment(getActivity()) ? 2 : 1;
		monthSalesParse = TerminalSettings.isInstallmentUnder(getActivity()) ? 2 : 1;		
		
		ComboItem comboItem = null;
		
		comboItem = new ComboItem(1001, "할부 개월", "비사용", "사용", monthParse);
		addComboItem(comboItem);

		
		
		comboItem = new ComboItem(1002, "5만미만 할부", "비사용", "사용", monthSalesParse);
		addComboItem(comboItem, !TerminalSettings.isInstallment(getActivity()));

					
		setListener(new NavigableActivity.ResultListener(){

			@Override
			public void onResult(int iResultCode, int iItemID, int iInputValue) {
				switch(iResultCode)
				{
				case 31004 :

					try
					{
						Logger.debug("iID =1001");
						// Turning installments on reveals entry 1002 and turning them off hides
						// it; the saved under-limit flag is left as it is either way.
						if(iItemID == 1001)
						{
							if(iInputValue == 1)
							{
								TerminalSettings.setInstallment(SettingInstallment.this.getActivity(), false);
							}
							else
							{
								TerminalSettings.setInstallment(SettingInstallment.this.getActivity(), true);
							}
							Logger.debug("ManageInfo.isInstallment(getSuperActivity()) = "+TerminalSettings.isInstallment(SettingInstallment.this.getActivity()) );
							if(TerminalSettings.isInstallment(getActivity()))
							{
								showEntry(1002);
							}else
							{
								hideEntry(1002);
							}
						}
						else if(iItemID == 1002)
						{
							// Any position other than 1 counts as on.
							if(iInputValue ==1)
							{
								TerminalSettings.setInstallmentUnder(SettingInstallment.this.getActivity(), false);
							}else
							{
								TerminalSettings.setInstallmentUnder(SettingInstallment.this.getActivity(), true);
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
		this.setTitle("할부개월 설정");	
	
		this.openSplash();
	}
	
	
}
