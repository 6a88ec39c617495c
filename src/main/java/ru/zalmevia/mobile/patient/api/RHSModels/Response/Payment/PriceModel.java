/*
 * Holds a price quote with an optional old price, a nested contract, a contract-party object, a
 * popup flag and contract document details. parseModel fills every field from one JSON object,
 * handing the two nested objects to getObject along with their classes, and toJson writes each
 * field back under the same Keys names.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class PriceModel extends ResponseModelBase
{
	public int Price;
	/**
	 * OldPrice is boxed so it can be null, while Price is a primitive int that defaults to 0.
	 */
	public Integer OldPrice;
	public MidContract MidContract;
	public boolean ShowCreateContractPopup;
	public ContractPersonInfo ContractPersonInfo;
	public String contractDocumentSize;
	public String contractDocumentUrl;
	public String contractDocumentFileName;

	public PriceModel()
	{
	}

	public PriceModel(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		try
		{
			final JSONObject json = new JSONObject(rawJson);

			Price = getInt(json, Keys.price);
			OldPrice = getInteger(json, Keys.oldPrice);
			MidContract = getObject(json, Keys.midContract, MidContract.class);
			ShowCreateContractPopup = getBoolean(json, Keys.showCreateContractPopup);
			// Read from the key PersonInfo, not ContractPersonInfo; see Keys.
			ContractPersonInfo = getObject(json, Keys.personInfo, ContractPersonInfo.class);
			contractDocumentSize = getString(json, Keys.contractDocumentSize);
			contractDocumentUrl = getString(json, Keys.contractDocumentUrl);
			contractDocumentFileName = getString(json, Keys.ContractDocumentFileName);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new PriceModel(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		// Price and ShowCreateContractPopup are primitives, so the boxed values passed here are
		// never null.
		putIfNotNull(result, Keys.price, Price);
		putIfNotNull(result, Keys.oldPrice, OldPrice);
		putIfNotNull(result, Keys.midContract, MidContract);
		putIfNotNull(result, Keys.showCreateContractPopup, ShowCreateContractPopup);
		putIfNotNull(result, Keys.personInfo, ContractPersonInfo);
		putIfNotNull(result, Keys.contractDocumentSize, contractDocumentSize);
		putIfNotNull(result, Keys.contractDocumentUrl, contractDocumentUrl);
		putIfNotNull(result, Keys.ContractDocumentFileName, contractDocumentFileName);

		return result.toString();
	}

	/**
	 * Constant key names; the constant names differ in case from the JSON keys they hold, e.g.
	 * price holds Price.
	 */
	private @interface Keys
	{
		String price = "Price";
		String oldPrice = "OldPrice";
		String midContract = "MidContract";
		String showCreateContractPopup = "ShowCreateContractPopup";
		String personInfo = "PersonInfo";
		String contractDocumentSize = "ContractDocumentSize";
		String contractDocumentUrl = "ContractDocumentUrl";
		String ContractDocumentFileName = "ContractDocumentFileName";
	}
}
