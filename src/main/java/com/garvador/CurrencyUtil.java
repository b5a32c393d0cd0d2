/*
 * Looks up a currency exchange rate for a pair string by querying several web sources in turn,
 * stopping at the first one that yields a nonzero number. Each retriever builds a URL, fetches
 * text through Util.getUrlStream and parses JSON or CSV. Any missing field or exception makes it
 * return 0, which getExchRate treats as a signal to try the next source.
 */
package com.garvador;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyUtil {
	/**
	 * The fallback "1" is returned when every source yields 0, when the rate is negative, or when
	 * an exception escapes a retriever.
	 */
	public static String getExchRate(String pair) {
		try {
			// get exch rate from differenct sources
			double exchRate = 0;
			if (exchRate == 0)
				exchRate = getExchRateFromFMP(pair);
			if (exchRate == 0) {
				// Yahoo expects the pair with an "=X" suffix, so "EURUSD" becomes "EURUSD=X".
				String symbol = pair + "=X";
				exchRate = retrieveDailyPricesFromYahoo(symbol);
			}
			if (exchRate == 0) {
				String symbol = pair + "=X";
				exchRate = retrieveRateFromYahooHistoryDownload(symbol);
			}
			if (exchRate == 0)
				exchRate = retrieveRateFromStooq(pair);
			if (exchRate == 0)
				exchRate = retrieveRateFromAlphavantage(pair);
			if (exchRate > 0)
				return "" + Util.digitRound(exchRate, 5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "1";
	}

	public static double retrieveDailyPricesFromYahoo(String symbol) {
		String url = "https://query1.finance.yahoo.com/v7/finance/chart/"
				+ symbol
				+ "?range=5d&interval=1d&indicators=quote&includeTimestamps=true";
		try {
			String res = Util.getUrlStream(url);
			if (res == null || "".equals(res))
				return 0;
			JSONObject resObj = new JSONObject(res);
			if (!resObj.has("chart"))
				return 0;
			// A successful chart response carries a JSON null error, whose string form is "null";
			// any other value is treated as a failure.
			if (!resObj.getJSONObject("chart").get("error").toString()
					.equals("null"))
				return 0;
			if (resObj.getJSONObject("chart") == null
					|| !resObj.getJSONObject("chart").has("result"))
				return 0;
			JSONArray resArr = resObj.getJSONObject("chart").getJSONArray(
					"result");
			if (resArr == null || resArr.length() != 1)
				return 0;
			JSONObject resObj0 = resArr.getJSONObject(0);
			if (!resObj0.has("meta"))
				return 0;
			// A missing or unparsable price throws, and the catch turns that into 0.
			String priceStr = resObj0.getJSONObject("meta").getString(
					"regularMarketPrice");
			return Util.convertStrToDouble(priceStr);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static double retrieveRateFromYahooHistoryDownload(String symbol) {
		String url = "https://query1.finance.yahoo.com/v7/finance/download/"
				+ symbol
				+ "?period1=fromTime&period2=toTime&interval=1d&events=history";
		// The query window runs from five days before now to now, in UTC epoch seconds, and is
		// substituted into the fromTime and toTime placeholders.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long toTime = cal.getTimeInMillis() / 1000;
		cal.add(Calendar.DATE, -5);
		String fromTime = (cal.getTimeInMillis() / 1000) + "";
		url = url.replace("fromTime", fromTime).replace("toTime", toTime + "");
		double rate = 0;
		try {
			String res = Util.getUrlStream(url);
			// A null response throws here and is caught, so the rate stays 0.
			String[] rows = res.split("\n");
			// The first row is taken as a header, so at least one data row must follow it; the
			// fifth column of the last row is used.
			if (rows.length > 1) {
				String[] vals = rows[rows.length - 1].split(",");
				rate = Util.convertStrToDouble(vals[4]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rate;
	}

	public static double getExchRateFromFMP(String symbol) {
		String url = "https://financialmodelingprep.com/api/v3/quote/" + symbol
				+ "?apikey=YOUR_FMP_API_KEY";
		double rate = 0;
		try {
			String res = Util.getUrlStream(url);
			if (res == null || "".equals(res))
				return 0;
			JSONArray resArr = new JSONArray(res);
			if (resArr.length() == 0)
				return 0;
			// Only the first quote in the array is read.
			rate = Util.convertStrToDouble(resArr.getJSONObject(0).getString(
					"price"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rate;
	}

	public static double retrieveRateFromStooq(String symbol) {
		String url = "https://stooq.com/q/l/?f=c&e=csv&s=" + symbol;
		double rate = 0;
		try {
			String res = Util.getUrlStream(url);
			// The whole response body is passed to the converter as the rate.
			rate = Util.convertStrToDouble(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rate;
	}

	public static double retrieveRateFromAlphavantage(String pair) {
		pair = pair.replace("=X", "");
		// The first three characters become the source currency and the rest the target, so
		// "EURUSD=X" gives "EUR" and "USD". A pair shorter than three characters throws here,
		// outside the try, and getExchRate returns "1".
		String f = pair.substring(0, 3);
		String t = pair.substring(3);
		String url = "https://www.alphavantage.co/query?"
				+ "function=CURRENCY_EXCHANGE_RATE&from_currency=XXX&to_currency=YYY&apikey=YOUR_ALPHAVANTAGE_API_KEY";
		url = url.replace("XXX", f).replace("YYY", t);
		try {
			String res = Util.getUrlStream(url);
			if (res == null || "".equals(res))
				return 0;
			JSONObject resObj = new JSONObject(res);
			if (!resObj.has("Realtime Currency Exchange Rate"))
				return 0;
			JSONObject partObj = resObj
					.getJSONObject("Realtime Currency Exchange Rate");
			if (!partObj.has("5. Exchange Rate"))
				return 0;
			String exchRate = partObj.getString("5. Exchange Rate");
			return Util.convertStrToDouble(exchRate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
