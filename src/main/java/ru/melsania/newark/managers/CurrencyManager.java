/*
 * Fetches exchange rates for today and for the previous day from the configured currency source on
 * a background AsyncTask, parses each XML reply into a CurrencyClass, and gives the caller today's
 * rates with day-over-day differences. The caller supplies a GetCurrencyListener at construction.
 * getCurrency starts a new task, which calls onPreQuery on the UI thread, does both requests and
 * the parsing in doInBackground, and passes the result through onPostQuery; the result is null
 * after any exception. onDestroy cancels only the most recently started task.
 */
package ru.melsania.newark.managers;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.melsania.newark.CityMobApp;
import ru.melsania.newark.data.CurrencyClass;

public class CurrencyManager
{
    private GetCurrencyTask getCurrencyTask;
    private GetCurrencyListener getCurrencyListener;

    /**
     * Callbacks that the caller can use
     */
    public interface GetCurrencyListener
    {
        void onPreQuery();
        void onPostQuery(CurrencyClass currency);
    }

    private class GetCurrencyTask extends AsyncTask<String, Void, CurrencyClass> {
        /**
         * Shared by parseXML, which reads the root Date attribute, and by doInBackground, which
         * formats the previous-day query parameter, so both use the same day.month.year pattern.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        @Override
        protected void onPreExecute()
        {
            getCurrencyListener.onPreQuery();
        }

        @Override
        protected CurrencyClass doInBackground(String... sUrl)
        {
            // Any exception in either request, in the parsing or in the diff lands in the catch
            // below, and the task then yields null, so listeners must accept a null currency.
            try {
                CurrencyClass currency_today;
                CurrencyClass currency_yesterday;

                // 1. Получение Currency_today
                String today = CityMobApp.getSrcConfig().currency.source ;
                HttpURLConnection connection_today = (HttpURLConnection) new URL(today).openConnection();

                if (connection_today.getResponseCode() == HttpURLConnection.HTTP_OK)
                    currency_today = parseXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection_today.getInputStream()).getDocumentElement());
                else
                    currency_today = new CurrencyClass();

                // 2. Получение Currency_yesterday
                String yesterday = CityMobApp.getSrcConfig().currency.source + "?date_req="+dateFormat.format(new Date(currency_today.date.getTime() - 60 * 60 * 24 * 1000));
                // The previous-day URL appends date_req, set to today's parsed date minus
                // 86,400,000 ms (24 × 60 × 60 × 1000) and formatted with dateFormat, so this
                // second request depends on the Date attribute of the first reply.
                HttpURLConnection connection_yesterday = (HttpURLConnection) new URL(yesterday).openConnection();

                if (connection_yesterday.getResponseCode() == HttpURLConnection.HTTP_OK)
                    currency_yesterday = parseXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection_yesterday.getInputStream()).getDocumentElement());
                else
                    currency_yesterday = new CurrencyClass();

                // 3. Расчитываем разницу
                return diffCurrency(currency_today, currency_yesterday);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(CurrencyClass currency)
        {
            super.onPostExecute(currency);
            // Runs on the UI thread. After cancel(true), AsyncTask skips this method, so a
            // destroyed caller gets no callback.
            getCurrencyListener.onPostQuery(currency);
        }

        /**
         * A null root yields an empty CurrencyClass, and an unparsable Date attribute leaves date
         * unset. Each Valute child becomes one entry.
         */
        private CurrencyClass parseXML(Element rootElement) {
            CurrencyClass currency = new CurrencyClass();

            if (rootElement != null)
            {
                try {
                    currency.date = dateFormat.parse(rootElement.getAttribute("Date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                NodeList nodeList = rootElement.getElementsByTagName("Valute");
                for (int index = 0; index < nodeList.getLength(); index++)
                {
                    Element valuteNode = (Element) nodeList.item(index);

                    CurrencyClass.Valute valute = new CurrencyClass.Valute();

                    // If a child tag is missing or a number fails to parse, the exception is
                    // swallowed and the partly filled Valute is still added below.
                    try {
                        valute.id = valuteNode.getAttribute("ID");

                        valute.numCode = Integer.parseInt(valuteNode.getElementsByTagName("NumCode").item(0).getFirstChild().getNodeValue());
                        valute.charCode = valuteNode.getElementsByTagName("CharCode").item(0).getFirstChild().getNodeValue();
                        valute.nominal = Integer.parseInt(valuteNode.getElementsByTagName("Nominal").item(0).getFirstChild().getNodeValue());
                        valute.name = valuteNode.getElementsByTagName("Name").item(0).getFirstChild().getNodeValue();
                        // Values use a comma as the decimal separator, so "74,5" becomes "74.5"
                        // before Float.parseFloat returns 74.5.
                        valute.value = Float.parseFloat(valuteNode.getElementsByTagName("Value").item(0).getFirstChild().getNodeValue().replace(",", "."));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    currency.currencies.add(valute);
                }
            }
            return currency;
        }

        /**
         * Sets each of today's entries' diff to today's value minus yesterday's value for the same
         * numCode, then reorders so USD comes first and EUR second. It returns today's object,
         * left unchanged when either input is null.
         */
        private CurrencyClass diffCurrency(CurrencyClass currency_today, CurrencyClass currency_yesterday) {

            if (currency_today!=null && currency_yesterday!=null) {

                for (CurrencyClass.Valute valute: currency_today.currencies) {
                    valute.diff = valute.value - currency_yesterday.getValuteByNumCode(valute.numCode).value;
                }

                CurrencyClass.Valute USD = currency_today.getValuteByCharCode("USD");
                if (USD!=null) {
                    // Removing and then inserting moves USD to index 0 without duplicating it. USD
                    // is handled before EUR so the later insert at index 1 lands right after it.
                    currency_today.currencies.remove(USD);
                    currency_today.currencies.add(0, USD);
                }

                CurrencyClass.Valute EUR = currency_today.getValuteByCharCode("EUR");
                if (EUR!=null) {
                    currency_today.currencies.remove(EUR);
                    currency_today.currencies.add(1, EUR);
                }
            }

            return currency_today;
        }
    }

    public CurrencyManager(GetCurrencyListener getCurrencyListener) {
        this.getCurrencyListener = getCurrencyListener;
    }

    public void getCurrency() {
        getCurrencyTask = new GetCurrencyTask();
        getCurrencyTask.execute();
    }

    public void onDestroy() {
        if (getCurrencyTask != null) getCurrencyTask.cancel(true);
    }
}
