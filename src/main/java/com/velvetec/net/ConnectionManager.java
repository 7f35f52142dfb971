/*
 * Sends the XML verification request as an HTTP POST on an AsyncTask and hands the parsed reply to
 * the owner's Handler as message 100, with arg1 set to GS_PASS or to the stored errorCode. When a
 * cipher is set, the background step first Base64-decodes and decrypts the body; it then parses
 * the XML and tags the map with request_type. When the server answers code 1 with no_client, it
 * issues a get_keys GET and stores the returned keys through Utilites. HTTPS requests use
 * DefaultSSLSocketFactory, whose trust manager checks the server chain against the certificate
 * given to setSertificate. errorCode, serverResponseCode and isHttpsEnabled are instance fields
 * shared by every request made through one manager.
 */
package com.velvetec.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.velvetec.util.ApiCrypter;
import com.velvetec.util.Utilites;
import com.velvetec.util.XMLConstants;
import com.velvetec.util.XMLUtilites;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ConnectionManager
{
   /**
    * Values passed as arg1 of message 100; only GS_PASS comes with a parsed reply in obj.
    */
   public static final int GS_PASS = 0;
   public static final int GS_FAIL = 1;

   public static final int GS_ERROR_UNAUTHORIZED = 2;
   public static final int GC_ERROR_SERVER_UNAVAILABLE = 3;
   public static final int GC_ERROR_TIMEOUT = 4;
   public static final int GC_ERROR = 5;

   /**
    * Port registered for the https scheme in getHttpClient.
    */
   static final int HTTPS_PORT = 443;

   static final String SCHEME_HTTP_NAME = "http";
   static final String SCHEME_HTTPS_NAME = "https";

   private Context context;
   private Handler handler;
   private NetInfoManager netInfoManager;
   private Utilites utils;

   private XMLUtilites xmlUtil;

   private boolean isHttpsEnabled;

   /**
    * Replaced by setUrl; both the POST and the get_keys query are built from it.
    */
   private String URL = "http://server.example/engine/engine.php";
   static final String ACCEPT_TYPE = "Accept";
   static final String CONTENT_TYPE = "Content-Type";
   static final String CONTENT = "text/xml;charset=UTF-8";
   static final String GET_KEYS_ACTION = "?action=get_keys&client_id=";
   static final String MAC_ADDRESS_PART = "&mac_address=";

   /**
    * Set by whichever step last failed and not cleared when a new request starts. onPostExecute
    * reports this stored value whenever a request yields no result.
    */
   private int errorCode = 0;
   private int serverResponseCode = 0;

   /**
    * When set, reply bodies are read as Base64 text and decrypted before parsing; when null, they
    * are parsed directly.
    */
   private ApiCrypter cipher = null;

   /**
    * Reference certificate for the HTTPS check; a server chain is accepted only by matching it or
    * verifying against its key.
    */
   private X509Certificate certificate = null;

   /**
    * Gives the Apache client sockets from a TLS SSLContext that uses the custom trust manager
    * below, with only protocols whose names start with TLS enabled.
    */
   private class DefaultSSLSocketFactory extends SSLSocketFactory
   {
      /**
       * Initialised before the constructor body runs, so a NoSuchAlgorithmException here surfaces
       * through the constructor's throws clause.
       */
      SSLContext sslContext = SSLContext.getInstance("TLS");

      public DefaultSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
         KeyStoreException, UnrecoverableKeyException
      {

         super(truststore);

         TrustManager tm = new X509TrustManager()
         {
            // Set by each isTrusted call to the reason it failed; the last one becomes the
            // CertificateException message.
            private String errorMessage;

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
               return null;
            }

            // trusted if it is the pinned certificate or signed by its key, and not expired
            private boolean isTrusted(X509Certificate cert)
            {
               boolean isVerified = false;

               errorMessage = "";

               // A certificate equal to the reference one skips the signature check; any other
               // must verify against the reference public key. If setSertificate was never called,
               // getPublicKey throws and the catch rejects the certificate.
               if (!cert.equals(certificate))
               {
                  try
                  {
                     cert.verify(certificate.getPublicKey());
                  }
                  catch (Exception e)
                  {
                     errorMessage = "Certificate not trusted. Invalid public key";
                     return isVerified;
                  }
               }
               try
               {
                  // Both paths end here, so even the reference certificate itself is rejected
                  // outside its validity period.
                  cert.checkValidity();
                  isVerified = true;
               }
               catch (Exception e)
               {
                  errorMessage = "Certificate not trusted. It has expired";
               }

               return isVerified;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
               errorMessage = "";

               if (chain == null || chain.length == 0)
               {
                  throw new IllegalArgumentException("null or zero-length certificate chain");
               }

               if (authType == null || authType.length() == 0)
               {
                  throw new IllegalArgumentException("null or zero-length authentication type");
               }

               boolean isVerified = false;

               // from the leaf up, each certificate counts only if the next one signed it
               for (int i = 0; i < chain.length && !isVerified; i++)
               {
                  // Example with the chain [leaf, intermediate, root] where only root equals the
                  // reference: leaf fails isTrusted but verifies against the intermediate's key
                  // and is in date, so the loop moves on. The intermediate does the same, and root
                  // passes isTrusted, ending the loop with the chain accepted.
                  isVerified = isTrusted(chain[i]);

                  if (!isVerified && i + 1 < chain.length)
                  {
                     try
                     {
                        chain[i].verify(chain[i + 1].getPublicKey());
                        chain[i].checkValidity();
                     }
                     catch (Exception e)
                     {
                        // A broken link stops the walk, so certificates above it cannot vouch for
                        // those below.
                        break;
                     }
                  }
               }

               if (!isVerified)
               {
                  throw new CertificateException(errorMessage);
               }

               return;
            }
         };

         // Default key managers and randomness; only the trust decision is customised.
         sslContext.init(null, new TrustManager[] { tm }, null);
      }

      @Override
      public Socket createSocket() throws IOException
      {
         SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket();
         // Removes every supported protocol whose name does not start with TLS, such as SSLv3.
         sslSocket.setEnabledProtocols(getTlsProtocols(sslSocket));
         return sslSocket;
      }

      private String[] getTlsProtocols(SSLSocket sslSocket)
      {
         List<String> protocols = new ArrayList<String>();
         for (String protocol : sslSocket.getSupportedProtocols())
         {
            if (protocol.startsWith("TLS"))
               protocols.add(protocol);
         }
         return protocols.toArray(new String[protocols.size()]);
      }

      /**
       * Opens a new socket to host and port instead of wrapping the given socket, and completes
       * the handshake before returning.
       */
      @Override
      public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
         UnknownHostException
      {
         SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(host, port);
         sslSocket.setUseClientMode(true);
         sslSocket.setEnabledProtocols(getTlsProtocols(sslSocket));
         sslSocket.startHandshake();
         return sslSocket;

      }
   }

   /**
    * This is a constructor for ConnectionManager class.
    * 
    * @param responseHandler
    *           the Handler that receives the message after a response has been received.
    * @param cnt
    *           the context used by the helper classes, e.g. to get the WIFI Manager.
    */
   public ConnectionManager(Handler responseHandler, Context cnt)
   {
      initialize(responseHandler, cnt);
   }

   /**
    * With a cipher, every reply body is decrypted before it is parsed.
    */
   public ConnectionManager(Handler responseHandler, Context cnt, ApiCrypter cipher)
   {
      this.cipher = cipher;

      initialize(responseHandler, cnt);

   }

   private void initialize(Handler responseHandler, Context cnt)
   {
      handler = responseHandler;
      context = cnt;
      utils = new Utilites(context);
      netInfoManager = new NetInfoManager(context);
      xmlUtil = new XMLUtilites(context);
   }

   /**
    * Read during each handshake. Without it, no HTTPS chain is accepted.
    */
   public void setSertificate(X509Certificate cert)
   {
      this.certificate = cert;
   }

   public void setUrl(String url)
   {
      URL = url;
   }

   /**
    * This method must be called on the main thread, as it starts an AsyncTask.
    * 
    * @param params
    *           the request data which will be send to the lc server.
    */
   public void executeRequest(String params, boolean useHttps)
   {

      // URL is read now, so a later setUrl affects only later requests.
      HttpPost request = new HttpPost(URL);

      // Stored in a field that getHttpClient reads on the background thread, so it also governs
      // any get_keys follow-up to this request.
      this.isHttpsEnabled = useHttps;

      Log.d("ConnectionManager", "Send data-> " + params);

      // With null params the POST goes out without a body or content headers.
      if (params != null)
      {
         try
         {
            StringEntity entity = new StringEntity(params, "UTF-8");
            request.setHeader(CONTENT_TYPE, CONTENT);
            request.setHeader(ACCEPT_TYPE, CONTENT);
            request.setEntity(entity);
         }
         catch (UnsupportedEncodingException e)
         {

            errorCode = GS_ERROR_UNAUTHORIZED;
         }
      }

      // One AsyncTask per call, because an AsyncTask instance can execute only once.
      new AsyncConnection().execute(request);

   }

   /**
    * Runs on the background thread after a no_client reply. On HTTP 200 it parses the XML, saves
    * the operator keys from it and returns the map. On another status or an I/O failure it sets
    * errorCode and returns null.
    */
   private HashMap<String, String> executeGetKeysRequest()
   {

      HttpGet request = new HttpGet(makeChangeKeyRequest());
      HttpClient client = getHttpClient();
      HashMap<String, String> data = new HashMap<String, String>();

      try
      {
         // make get_keys request
         HttpResponse response = client.execute(request);
         // get response data

         if (response != null)
         {
            serverResponseCode = response.getStatusLine().getStatusCode();

            if (serverResponseCode == HttpStatus.SC_OK)
            {
               data = xmlUtil.getServerResponse(response.getEntity().getContent());
               // Saves the new key pair from the reply before the map goes back to the caller.
               utils.setOperatorAPIKey(data.get(XMLConstants.OPERATOR_APIKEY));
               utils.setOperatorSecretKey(data.get(XMLConstants.OPERATOR_SECRET_KEY));
            }
            else
            {
               errorCode = GC_ERROR;
               return null;
            }
         }

         Log.d("ConnectionManager", "Response data-> " + data.keySet());

      }
      catch (ClientProtocolException e)
      {
         errorCode = GS_ERROR_UNAUTHORIZED;
         return null;
      }
      catch (IOException e)
      {
         errorCode = GS_ERROR_UNAUTHORIZED;
         return null;
      }

      return data;

   }

   /**
    * Builds URL, then GET_KEYS_ACTION, the stored operator API key, MAC_ADDRESS_PART and the
    * device MAC; without WiFi info the MAC part is empty.
    */
   private String makeChangeKeyRequest()
   {
      StringBuilder builder = new StringBuilder();
      builder.append(URL);
      builder.append(GET_KEYS_ACTION);
      builder.append(utils.getOperatorAPIKey());
      builder.append(MAC_ADDRESS_PART);
      builder.append(netInfoManager.getDeviceMACAddress());

      Log.d("ConnectionManager", "Send data-> " + builder.toString());

      return builder.toString();
   }

   int getErrorCode()
   {
      return errorCode;
   }

   int getServerResponseCode()
   {
      return serverResponseCode;
   }

   /**
    * Uses isHttpsEnabled from the most recent executeRequest. The HTTPS client registers the same
    * custom factory for the https scheme on 443 and the http scheme on 80. If any setup step
    * throws, it falls back to a default client.
    */
   private HttpClient getHttpClient()
   {
      DefaultHttpClient client;

      if (isHttpsEnabled)
      {
         try
         {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new DefaultSSLSocketFactory(trustStore);
            // On top of the chain check, the host name must strictly match the certificate.
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme(SCHEME_HTTPS_NAME, sf, HTTPS_PORT));
            registry.register(new Scheme(SCHEME_HTTP_NAME, sf, 80));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
         }
         catch (Exception e)
         {
            client = new DefaultHttpClient();
         }
      }
      else
      {
         client = new DefaultHttpClient();
      }

      return client;
   }

   /**
    * Handles one POST: doInBackground returns the parsed map, or null after setting errorCode, and
    * onPostExecute delivers either result to the handler on the main thread.
    */
   private class AsyncConnection extends AsyncTask<HttpRequestBase, Void, HashMap<String, String>>
   {
      @Override
      protected HashMap<String, String> doInBackground(HttpRequestBase... args)
      {
         HttpResponse response = null;

         if (args[0] != null)
         {

            HttpClient client = getHttpClient();
            try
            {
               // ClientProtocolException extends IOException and is caught first, so it maps to
               // GC_ERROR, while other I/O failures map to GS_ERROR_UNAUTHORIZED.
               response = client.execute(args[0]);
            }
            catch (ClientProtocolException e)
            {
               // connection to server failed
               errorCode = GC_ERROR;

            }
            catch (IOException e)
            {
               // connection to server failed
               errorCode = GS_ERROR_UNAUTHORIZED;
            }
         }

         if (response != null)
         {
            serverResponseCode = response.getStatusLine().getStatusCode();

            Log.d("ConnectionManager", "Response Code: " + serverResponseCode);

            if (serverResponseCode == HttpStatus.SC_OK)
            {
               try
               {

                  HashMap<String, String> result;

                  if (cipher != null)
                  {
                     InputStream is = response.getEntity().getContent();

                     String encResponse = Utilites.convertStreamToString(is);

                     String decryptedResponse;

                     try
                     {

                        // Base64 is decoded with NO_WRAP; any decode or decrypt failure returns
                        // null with GS_ERROR_UNAUTHORIZED.
                        decryptedResponse = new String(cipher.decrypt(Base64.decode(encResponse, Base64.NO_WRAP)));

                     }
                     catch (Exception e)
                     {
                        e.printStackTrace();
                        errorCode = GS_ERROR_UNAUTHORIZED;
                        return null;
                     }

                     result = xmlUtil.getServerResponse(new ByteArrayInputStream(decryptedResponse.getBytes()));
                  }
                  else
                  {
                     result = xmlUtil.getServerResponse(response.getEntity().getContent());
                  }

                  // A missing ERROR_CODE gives parseInt a null, which throws NumberFormatException
                  // and is caught below as GS_ERROR_UNAUTHORIZED.
                  int responseCode = Integer.parseInt(result.get(XMLConstants.ERROR_CODE));
                  // VelveTecMonitor.checkServerResponse looks up this key.
                  result.put("request_type", "send_data");

                  // unknown client: request new keys
                  if (responseCode == 1 && "no_client".equals(result.get(XMLConstants.ERROR_MESSAGE)))
                  {
                     // The get_keys reply replaces the original map entirely, so its fields, not
                     // the no_client error, reach the handler.
                     result = executeGetKeysRequest();
                     if (result == null)
                        return null;
                     result.put("request_type", "new_keys");
                  }

                  Log.d("ConnectionManager", "Response data-> " + result.keySet());

                  return result;

               }
               catch (IllegalStateException e)
               {
                  errorCode = GS_ERROR_UNAUTHORIZED;
               }
               catch (IOException e)
               {
                  errorCode = GS_ERROR_UNAUTHORIZED;
               }
               catch (NumberFormatException e)
               {
                  errorCode = GS_ERROR_UNAUTHORIZED;
               }
            }
            else
               errorCode = GC_ERROR;

         }

         return null;
      }

      @Override
      protected void onPostExecute(HashMap<String, String> result)
      {
         // arg1 is GS_PASS with the map in obj, or the stored errorCode with obj left null.
         Message message = Message.obtain();
         // server response message
         message.what = 100;

         // Runs even when result is null.
         utils.saveNecessaryResponseData(result);

         if (result != null)
         {
            message.obj = result;
            message.arg1 = GS_PASS;
         }
         else
            message.arg1 = errorCode;

         handler.sendMessage(message);
         super.onPostExecute(result);
      }

   }
}
