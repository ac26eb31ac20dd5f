/*
 * Signs a user into a web fitness account by scraping its sign-in form, then uploads one FIT
 * activity file and either returns true or throws an exception with a localized message. sendFIT
 * creates a fresh cookie manager and HTTP client for each call. startSesion then fetches the
 * sign-in page, posts the filled form, and checks both the home page and the profile JSON. After
 * that, sendPostFit posts the file as multipart and checkUpload reads the JSON import result. A
 * second set of helpers does similar steps over HttpsURLConnection, keeping the latest connection
 * in conn and copying cookies by hand between the shared cookie store and request headers.
 */
package com.nordabex.myhomefit.Garmin;

import android.content.Context;
import android.text.TextUtils;

import com.nordabex.myhomefit.Crypto.AESCrypt;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GarminConnect {

    /**
     * Used as the GET target, the POST target and the Referer of the sign-in form, so all three
     * must stay consistent; its query string asks for the remember-me option.
     */
    private static final String SIGNIN_URL = "https://sso.garmin.com/sso/login?service=http%3A%2F%2Fconnect.garmin.com%2Fpost-auth%2Flogin&clientId=GarminConnect&consumeServiceTicket=false&gauthHost=https%3A%2F%2Fsso.garmin.com%2Fsso&rememberMeShown=true&rememberMeChecked=true";
    private static final String URL_PROFILE = "https://connect.garmin.com/modern/proxy/userprofile-service/userprofile/settings";
    private static final String FIT_FILE_UPLOAD_URL = "https://connect.garmin.com/modern/proxy/upload-service/upload/.fit?ticket=";
	/**
	 * Used only by the HttpsURLConnection cookie helpers, which read this response header and
	 * write the request header below.
	 */
	private static final String COOKIES_HEADER = "Set-Cookie";
	private static final String COOKIE_REQUEST_HEADER = "Cookie";
    private static final String IMPORT_DATA_URL = "https://connect.garmin.com/modern/import-data";
	private final Context context;
	/**
	 * Replaced on every sendFIT call; the cookie helpers treat null as "no cookies".
	 */
	private CookieManager cookieManager;
	/**
	 * Exists only between the start of sendFIT and its finally block, so the methods that use it
	 * are valid only inside that call.
	 */
	private DefaultHttpClient client;
	/**
	 * Overwritten by each HttpsURLConnection helper, so it only ever refers to the most recent
	 * request.
	 */
	private HttpsURLConnection conn;


	public GarminConnect(Context context) {
		this.context = context;
    }

	@SuppressWarnings("deprecation")
	public boolean sendFIT(String username, String password, File fitFile) throws Exception {

		// Installing the manager as the process-wide default makes URLConnection-based requests
		// share its cookies. DefaultHttpClient keeps its own cookie store across execute calls,
		// and that store carries the session from the sign-in POST to the later requests.
		this.cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
		client =  new DefaultHttpClient();

		try {
		boolean logedIn = startSesion(username,password);
		if (!logedIn) {
			return false;
		}

		MyLog.info("Loged in");

		if (fitFile != null)
                 return checkUpload(sendPostFit(FIT_FILE_UPLOAD_URL, fitFile));


		MyLog.info("Fertig");
		return true;
		} finally {
			// Runs even when login or upload throws; a shut-down client cannot be reused, which is
			// why each call builds a new one.
			client.getConnectionManager().shutdown();
		}
	}

	private boolean startSesion(String username, String password)throws Exception {
        CookieHandler.setDefault(cookieManager);
		// The form must be fetched first, because its hidden input values and the cookies set here
		// are needed by the POST that follows.
		String startPage = GetPageContent(SIGNIN_URL);

		MyLog.info("startPage");
		List<NameValuePair> postparams = getFormParams(startPage,username,password);
        MyLog.info("created Username/Password");

		String signInPage = sendPost(SIGNIN_URL, postparams);

        // The sign-in page answers rejected credentials with this error status block instead of an
        // HTTP error, so the HTML itself has to be inspected.
        if (signInPage.contains("<div id=\"status\" class=\"error\">")){
			MyLog.error("Fehler beim Einloggen");
			throw new Exception(this.context.getString(R.string.gc_account_error));
		}
        MyLog.info("Sended Username/Password");


        String homePage = GetPageContent("https://connect.garmin.com/modern/");
		MyLog.info("Geted Sign in page");

		if (!isSignedIn_FormParams(homePage) ) {
			 MyLog.error("Nicht eingeloggt");
			throw new Exception(this.context.getString(R.string.gc_login_check_fail));
		}
        MyLog.info("Signed in");


        String response = GetPageContent(URL_PROFILE);
		// getJSON yields "" when the body is not JSON or lacks the key, so an HTML login page
		// returned in place of the profile also fails this check.
		if (getJSON(response, "displayName").equals("")) {

			MyLog.error("Login check failed");
			throw new Exception(this.context.getString(R.string.gc_login_check_fail));
		}
        MyLog.info("Checked Login");

		return true;
    }

	/**
	 * Copies every input of the element with id login-form, so hidden fields keep their page
	 * values and only username, password and rememberme are replaced. If no such element exists,
	 * getElementById returns null and the call fails with a NullPointerException. Inputs without a
	 * name attribute are sent under an empty key.
	 */
	private List<NameValuePair> getFormParams(String html, String username, String password) throws UnsupportedEncodingException {
	    Elements elems = Jsoup.parse(html).getElementById("login-form").getElementsByTag("input");
        List<NameValuePair> paramList = new ArrayList<>();

		for (Element e : elems) {

			String key = e.attr("name");
			String value = e.attr("value");

			switch (key) {
				case "username":
					value = username;
					break;
				case "password":
					value = password;
					break;
				case "rememberme":
					value = "on";
					break;
			}

            paramList.add( new BasicNameValuePair(key,value) );
		}

		// Credentials reach the log only when this debug flag is set.
		if (AESCrypt.DEBUG_LOG_ENABLED) {
			MyLog.info(paramList.toString() );
		} else {
			MyLog.warn("Post parameters Logging Disabled -> Username/Password");
		}

		return paramList;
	}

	/**
	 * The status code is only logged, so an error page comes back as an ordinary string. Lines are
	 * joined without separators, unlike GetPageContent.
	 */
	private String sendPost(String url, List<NameValuePair> postparams) throws Exception {


        HttpPost post = new HttpPost(url);
        post.setHeader("User-Agent", "Chrome/34.0.1847.137");
        post.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3");
        post.setHeader("Connection", "keep-alive");
        post.setHeader("Referer", SIGNIN_URL);
        post.setHeader("upgrade-insecure-requests", "1");
        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
        post.setEntity(new UrlEncodedFormEntity(postparams, "UTF-8"));

		HttpResponse response = this.client.execute(post);

		MyLog.info("status: " + response.getStatusLine().getStatusCode());
		BufferedReader rd = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));

        StringBuilder result = new StringBuilder();
		String line;
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}

        MyLog.info(result.toString() );

		return result.toString();
	}

	/**
	 * Keeps a newline after each line so the HTML stays parseable line by line. Like sendPost, it
	 * returns the body whatever the status.
	 */
	private String GetPageContent(String url) throws Exception {

        HttpGet request = new HttpGet(url);
		request.setHeader("Referer", "https://connect.garmin.com/modern/");
        request.setHeader("User-Agent", "Chrome/34.0.1847.137");
		request.setHeader("Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		request.setHeader("Accept-Language", "en-US,en;q=0.5");

        HttpResponse response = this.client.execute(request);

        MyLog.info("status: " + response.getStatusLine().getStatusCode());

		BufferedReader rd = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));

        StringBuilder result = new StringBuilder();
		String line;
		while ((line = rd.readLine()) != null) {
			result.append(line + "\n");
		}


        MyLog.info(result.toString() );
		return result.toString();

	}

	/**
	 * Returns true when the successes array is non-empty; otherwise it always throws. Example: a
	 * body with no successes and one failure whose first message has code "202" throws the
	 * localized duplicate text. A first message with code "500" and content "Bad file" throws "Bad
	 * file". An empty failures array throws the unknown-error text followed by the array's JSON.
	 * Missing keys raise JSONException.
	 */
	private boolean checkUpload(String jsonResult) throws Exception {
        JSONObject answer = new JSONObject(jsonResult);
		JSONObject detailedResult = answer.getJSONObject("detailedImportResult");

		if (detailedResult.getJSONArray("successes").length() == 0) {
            JSONArray failures = detailedResult.getJSONArray("failures");
			if (failures.length() > 0) {
				for (int i = 0; i < failures.length(); i++) {
                    JSONObject failure = failures.getJSONObject(i);
                    JSONArray messages = failure.getJSONArray("messages");
					if (messages.length() > 0) {
						for (int j = 0; j < messages.length(); j++) {

                            JSONObject message = messages.getJSONObject(j);
                            // The code is sent as a string and parsed here; a non-numeric code
                            // raises NumberFormatException.
                            int intValue = Integer.valueOf(message.getString("code"));
							if(intValue == 202)
								throw new Exception(this.context.getString(R.string.gc_workout_dublicate));

							// The messages array is known to be non-empty here, so the first
							// message whose code is not 202 ends the method with its content text.
							// Later messages and failures are never examined.
							if (messages.length() > 0) {
                                JSONObject msg = messages.getJSONObject(j);
								throw new Exception(msg.getString("content"));
							}
						}
					} else {
						throw new Exception(this.context.getString(R.string.gc_unknown_error));
					}
				}
			} else {
				throw new Exception(this.context.getString(R.string.gc_unknown_error) + ": " + failures.toString());
			}
		}
		return true;
	}




    /**
     * Posts the file as a single multipart part named "file", with the original file name, to the
     * upload URL exactly as given. The status is only logged, so a non-JSON error body makes
     * checkUpload fail when it parses the response.
     */
    private String sendPostFit(String url, File fitFile) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setHeader("User-Agent", "Chrome/34.0.1847.137");
        post.setHeader("Accept", "application/json");
        post.setHeader("Accept-Language", "en-US,en;q=0.5");
        post.setHeader("Connection", "keep-alive");
        post.setHeader("Referer", IMPORT_DATA_URL);
        post.setHeader("nk", "NT");

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE); // for the filename to show up in multipart
        multipartEntityBuilder.addBinaryBody("file", fitFile, ContentType.APPLICATION_OCTET_STREAM, fitFile.getName());
        HttpEntity entity = multipartEntityBuilder.build();

        post.setEntity(entity);

        HttpResponse response = this.client.execute(post);

        MyLog.info("status: " + response.getStatusLine().getStatusCode());
        BufferedReader rd = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent()));

        StringBuilder result = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }


        MyLog.info(result.toString() );
        return result.toString();
    }

    /**
     * Plain GET that throws the localized exception for any status other than 200; cookies come
     * only from the default CookieHandler.
     */
    private String getFirstPage(String urlString) throws Exception {
	    this.conn = (HttpsURLConnection) new URL(urlString).openConnection();
		this.conn.setRequestMethod("GET");
		this.conn.setUseCaches(false);

		int status = this.conn.getResponseCode();
		MyLog.info("Sending 'GET' request to URL : " + urlString);
		MyLog.info("Response Code : " + status);

		if (status != HttpsURLConnection.HTTP_OK)
			throw new Exception(this.context.getString(R.string.gc_no_login_ebsite));

		BufferedReader in = new BufferedReader(
				new InputStreamReader(this.conn.getInputStream()));
		String inputLine;
		StringBuilder response = new StringBuilder();
		while ((inputLine = in.readLine()) != null)
			response.append(inputLine);

		in.close();
		return response.toString();
	}


	/**
	 * Builds the same form fields as getFormParams, but as one urlencoded string: values are
	 * encoded and keys are not. For example, a username "a b" and password "x&y" give
	 * "username=a+b&password=x%26y" among the other fields, joined with "&" and with no leading
	 * separator.
	 */
	private String setLogin_FormParams(String html, String username, String password) throws UnsupportedEncodingException {

		MyLog.info("Extracting form's data...");
		MyLog.info(html);

		Elements formElements =  Jsoup.parse(html).getElementById("login-form").getElementsByTag("input");

		List<String> paramList = new ArrayList<>();

		for (Element e : formElements) {

			String key = e.attr("name");
			String value = e.attr("value");

			if (key.equals("username"))
				value = username;
			else if (key.equals("password"))
				value = password;
			else if (key.equals("rememberme"))
				value = "on";

			paramList.add(key + "=" + URLEncoder.encode(value, "UTF-8"));
		}

		StringBuilder result = new StringBuilder();
		for (String param : paramList) {
			if (result.length() == 0) {
				result.append(param);
			} else {
				result.append("&").append(param);
			}
		}

		if (AESCrypt.DEBUG_LOG_ENABLED) {
			MyLog.info("" + result.toString());
		} else {
			MyLog.warn("Post parameters Logging Disabled -> Username/Password");
		}

		return result.toString();
	}

	/**
	 * writeBytes keeps only the low byte of each char, so the content must already be ASCII, as
	 * URL-encoded form strings are. The stored cookies are attached before the body is sent, and
	 * cookies from the response are saved afterwards for the next request.
	 */
	private String postContent(String url, String content) throws Exception {

		this.conn = (HttpsURLConnection) new URL(url).openConnection();
		this.conn.setUseCaches(false);
		this.conn.setRequestMethod("POST");
		populateCookieHeaders(conn);
		this.conn.setDoOutput(true);
		this.conn.setDoInput(true);

		// Send post request
		DataOutputStream wr = new DataOutputStream(this.conn.getOutputStream());
		wr.writeBytes(content);
		wr.flush();
		wr.close();


		int responseCode = this.conn.getResponseCode();
		MyLog.info("Sending 'POST' request to URL : " + url);
		if (AESCrypt.DEBUG_LOG_ENABLED) {
			MyLog.info("Post parameters : " + content);
		} else {
			MyLog.warn("Post parameters Logging Disabled -> Username/Password");
		}

		MyLog.info("Response Code : " + responseCode);

		// HttpURLConnection throws an IOException from getInputStream for 4xx and 5xx statuses, so
		// error pages are not returned here.
		BufferedReader in = new BufferedReader(
				new InputStreamReader(this.conn.getInputStream()));
		String inputLine;
		StringBuilder response = new StringBuilder();

		while ((inputLine = in.readLine()) != null)
			response.append(inputLine);

		in.close();

		MyLog.info(response.toString());
		loadResponseCookies(this.conn, this.cookieManager);
		return  response.toString();
	}


	/**
	 * serviceUrl is compiled as a regular expression and must contain a capture group. When
	 * nothing matches, group(1) throws, and every such failure is rethrown as "Missing service
	 * ticket".
	 */
	private String getTicketId_FromParams(String html, String serviceUrl) throws Exception {

		try {
            Pattern pattern = Pattern.compile(serviceUrl);
            Matcher matcher = pattern.matcher(html);
			matcher.find();
            return matcher.group(1);
		} catch (Exception e) {
			throw new Exception("Missing service ticket");
		}
	}

	/**
	 * Unlike getFirstPage, it does not check the status, and it stores the Set-Cookie cookies in
	 * the shared manager.
	 */
	private String getLoginPage(String urlString) throws Exception {
		this.conn = (HttpsURLConnection) new URL(urlString).openConnection();
		this.conn.setRequestMethod("GET");
		this.conn.setUseCaches(false);

		int status = this.conn.getResponseCode();
		MyLog.info("Sending 'GET' request to URL : " + urlString);
		MyLog.info("Response Code : " + status);

		BufferedReader in = new BufferedReader(
				new InputStreamReader(this.conn.getInputStream()));
		String inputLine;
        StringBuilder response = new StringBuilder();

		while ((inputLine = in.readLine()) != null)
			response.append(inputLine);

		in.close();
		loadResponseCookies(this.conn, this.cookieManager);
		return response.toString();
	}
	

	/**
	 * Matches the cookie name exactly against every stored cookie, whatever its domain; returns
	 * false when no manager has been created yet.
	 */
	private boolean checkSessionCookie(String name) {
	    if (this.cookieManager == null)
	        return false;

		List<HttpCookie> cookies = this.cookieManager.getCookieStore().getCookies();

		if (cookies != null && cookies.size() > 0)
			for (HttpCookie cookie : cookies)
				if (cookie.getName().equals(name))
					return true;

		return false;
    }

	/**
	 * The page counts as signed in when any element carries the signed-in class.
	 */
	private boolean isSignedIn_FormParams(String html) {

		MyLog.info("Extracting form's data...");
		MyLog.info(html);

		Elements formElement =  Jsoup.parse(html).getElementsByClass("signed-in");

		return  (formElement != null && !formElement.isEmpty());
	}


    @SuppressWarnings("SameParameterValue")
    private String getProfilPage(String urlString) throws Exception {
        this.conn = (HttpsURLConnection) new URL(urlString).openConnection();
        this.conn.setRequestMethod("GET");
        this.conn.setUseCaches(false);
        populateCookieHeaders(conn);

        int status = this.conn.getResponseCode();
        MyLog.info("Sending 'GET' request to URL : " + urlString);
        MyLog.info("Response Code : " + status);

        BufferedReader in = new BufferedReader(
                new InputStreamReader(this.conn.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null)
            response.append(inputLine);

        in.close();

        return response.toString();
    }

    /**
     * Builds the multipart body by hand. Success and conflict statuses are both read as JSON
     * import results, and any other status throws with the code appended to the localized text.
     */
    private boolean sendFile(String url, File fileToUpload) throws Exception {

        this.conn = (HttpsURLConnection) new URL(url).openConnection();
        this.conn.setUseCaches(false);

        this.conn.setDoOutput(true);
        this.conn.setDoInput(true);
        populateCookieHeaders(conn);

        this.conn.setRequestMethod("POST");

        // Must match the boundary declared in the Content-Type header below. The body opens with
        // "--*****" and ends with "--*****--".
        final String boundary = "*****";
        final String crlf = "\r\n";
        final String twoHyphens = "--";

        this.conn.setRequestProperty("Connection", "Keep-Alive");
        this.conn.setRequestProperty("Accept", "*/*");
        this.conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
        this.conn.setRequestProperty("Accept-Language", "de-DE,de;q=0.9,en-US;q=0.8,en;q=0.7");
        this.conn.setRequestProperty("Host", "connect.garmin.com");
        this.conn.setRequestProperty("NK", "NT");
        this.conn.setRequestProperty("Origin", "https://connect.garmin.com");
        this.conn.setRequestProperty("Referer", "https://connect.garmin.com/modern/import-data");

        this.conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);


        MyLog.info("conn: " + this.conn.toString());
        DataOutputStream outputStream = new DataOutputStream(this.conn.getOutputStream());

        outputStream.writeBytes(twoHyphens + boundary + crlf);
        outputStream
                .writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
                        + fileToUpload.getName() + "\"" + crlf);
        outputStream.writeBytes("Content-Type: application/octet-stream" + crlf);
        outputStream.writeBytes(crlf);

        // The part headers are flushed before the file bytes are written straight to the
        // connection stream, so they reach the wire first even though two stream objects share it.
        outputStream.flush();
        OutputStream op = this.conn.getOutputStream();
        try (FileInputStream fileInputStream = new FileInputStream(fileToUpload)) {
            int bytesRead;
            byte[] dataBuffer = new byte[1024];
            while ((bytesRead = fileInputStream.read(dataBuffer)) != -1)
                op.write(dataBuffer, 0, bytesRead);
            op.flush();
        }

        outputStream.writeBytes(crlf);
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
        outputStream.flush();
        outputStream.close();

        BufferedReader br;
        int responseCode = this.conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
            br = new BufferedReader(new InputStreamReader(this.conn.getInputStream()));
        else if (responseCode == HttpURLConnection.HTTP_CONFLICT)
            br = new BufferedReader(new InputStreamReader(this.conn.getErrorStream()));
        else
            throw new Exception(this.context.getString(R.string.gc_failed_to_upload) +  responseCode);

        StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = br.readLine()) != null)
            response.append(inputLine);

        MyLog.info("Response: " + response.toString());

        this.conn.disconnect();

        JSONObject json = new JSONObject(response.toString());
        JSONObject detailedResult = json.getJSONObject("detailedImportResult");

        if (detailedResult.getJSONArray("successes").length() == 0) {
            JSONArray failures = detailedResult.getJSONArray("failures");
            if (failures.length() > 0) {
                for (int i = 0; i < failures.length(); i++) {
                    JSONObject failure = failures.getJSONObject(i);
                    try {
                        // A failure without a messages array raises JSONException and is skipped
                        // through the catch below, as is a message without a code.
                        JSONArray messages = failure.getJSONArray("messages");
                        if (messages.length() > 0) {
                            for (int j = 0; j < messages.length(); j++) {

                                JSONObject message = messages.getJSONObject(j);
                                int intValue = Integer.valueOf(message.getString("code"));
                                if(intValue == 202)
                                    throw new Exception(this.context.getString(R.string.gc_workout_dublicate));

                                for (int k = 0; k < messages.length(); k++) {
                                    JSONObject msg = messages.getJSONObject(j);
                                    try {
                                        throw new Exception(msg.getString("content"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // Not a JSONException, so this escapes the catch below and ends the
                            // upload with an error.
                            throw new Exception("Unknown error");
                        }
                    } catch (JSONException ex) {
                        continue;
                    }
                }
            } else {
                throw new Exception("Unknown error: " + failures.toString());
            }
        }

        return true;
    }

    @SuppressWarnings("SameParameterValue")
    private String getJSON(String response, String value) {
		try {
			JSONObject json = new JSONObject(response);
			return json.getString(value);
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * For each Set-Cookie header, only the first cookie parsed from it is stored, under a null
	 * URI. A null header makes HttpCookie.parse throw NullPointerException, which is logged, and
	 * that header is skipped.
	 */
	private void loadResponseCookies(HttpsURLConnection connection,
									 CookieManager manager) {

			if (manager != null && connection != null) {
			List<String> headers = connection.getHeaderFields().get(
					COOKIES_HEADER);
			if (headers != null)
				for (String header : headers) {
					List<HttpCookie> cookies;
					try {
						cookies = HttpCookie.parse(header);
						if (cookies == null)
							continue;
					} catch (NullPointerException exception) {
						MyLog.warn(MessageFormat.format(
								"{0} -- Null header for the cookie : {1}" + connection.getURL().toString(),
										header));
						continue;
					}
					MyLog.info("{0} -- Reading Cookies from the response :" + connection.getURL().toString());

					for (HttpCookie cookie : cookies) {
						MyLog.info(cookie.toString());
					}
					if (cookies.size() > 0) {
						manager.getCookieStore().add(null,
								HttpCookie.parse(header).get(0));
					}

				}
		}
	}


	/**
	 * Sends every stored cookie, whatever its domain, joined with ";" in each cookie's toString
	 * form; adds no header when the store is empty or no manager exists.
	 */
	private void populateCookieHeaders(HttpsURLConnection connection) {

		if (this.cookieManager != null) {
			List<HttpCookie> cookies = this.cookieManager.getCookieStore().getCookies();
			if (cookies != null && cookies.size() > 0) {
				MyLog.info("{0} -- Adding Cookie Headers : " + connection.getURL().toString());

				for (HttpCookie cookie : cookies) {
					MyLog.info(cookie.toString());
				}
				connection.setRequestProperty(COOKIE_REQUEST_HEADER,
						TextUtils.join(";", cookies));
			}
		}
	}

}
