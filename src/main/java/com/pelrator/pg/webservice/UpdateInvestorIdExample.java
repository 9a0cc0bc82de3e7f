package com.pelrator.pg.webservice;

// The README's example: copies a merchant's investor to a new investor id through the gateway.
// Arguments: gateway URL, merchant code, new investor id, base investor id.
public class UpdateInvestorIdExample
{

	public static void main(String args[])
	{
		System.out.println(WSClientExecutor.updateInvestorId(args[0], args[1], args[2], args[3]));
	}
}
