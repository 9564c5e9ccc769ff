/* Stand-in for the maker's utility library (not available): the shared Gson factory. */
package de.bririvan.smartutils.format.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil
{
	private JsonUtil()
	{
	}

	public static Gson createGson()
	{
		return new GsonBuilder().create();
	}
}
