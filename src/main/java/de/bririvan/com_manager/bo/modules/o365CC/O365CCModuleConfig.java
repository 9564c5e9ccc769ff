/*
 * Reuses the SMTP module settings unchanged for O365 modules. It differs only in the type tag it
 * reports and in createClone, which returns an O365 instance with the same modification time.
 */
package de.bririvan.com_manager.bo.modules.o365CC;

import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleConfig;

public class O365CCModuleConfig extends SMTPModuleConfig
{
	public O365CCModuleConfig(long modTime)
	{
		super(modTime);
	};
	
	@Override
	public String getModuleType()
	{
		return "O365";
	}
	
	@Override
	public AbstractModuleConfig createClone()
	{
		O365CCModuleConfig clone = new O365CCModuleConfig(this.getModTime());
		clone.setValues(this);
		return clone;
	}
}
