/*
 * Bank details holder: BIK, bank name and two account numbers. Each field starts as an empty
 * string, so getters return "" rather than null unless a setter was given null; setters return
 * this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Банковские реквизиты: БИК, банк, расчётный и корреспондентский счета.
 */
public class ParamBankData
{
	private String bik = "";
	private String name = "";
	private String accountR = "";
	private String accountC = "";

	public ParamBankData()
	{
	}

	public String getBik()
	{
		return bik;
	}

	public ParamBankData setBik( String bik )
	{
		this.bik = bik;
		return this;
	}

	public String getName()
	{
		return name;
	}

	public ParamBankData setName( String name )
	{
		this.name = name;
		return this;
	}

	public String getAccountR()
	{
		return accountR;
	}

	public ParamBankData setAccountR( String accountR )
	{
		this.accountR = accountR;
		return this;
	}

	public String getAccountC()
	{
		return accountC;
	}

	public ParamBankData setAccountC( String accountC )
	{
		this.accountC = accountC;
		return this;
	}
}
