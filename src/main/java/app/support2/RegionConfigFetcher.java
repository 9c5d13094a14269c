package app.support2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class RegionConfigFetcher {
    public static RegionConfigFetcher instance;
    public String ingestionUrl = "https://api2.amplitude.com/";

    public static RegionConfigFetcher getInstance() {
        if (instance == null) {
            instance = new RegionConfigFetcher();
        }

        return instance;
    }

    /**
     * Every outcome, including a non-200 status, bad JSON or an I/O error, leaves ingestionUrl as
     * it was. The callback then runs once, after the connection is closed.
     */
    public final void fetchIngestionEndpoint(final ConfigCallback configCallback, ServerRegion serverZone) {

        HttpURLConnection conn = null;
        try {
            String serverUrl = ServerRegion.getServerUrl(serverZone);
            URL url = new URL(serverUrl);
            conn = (HttpURLConnection) url.openConnection();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line;
                // Lines are joined without separators, which is fine for JSON because line breaks
                // there are only whitespace.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                JSONObject result = new JSONObject(buffer.toString());
                if(result.has("ingestionEndpoint")) {
                    ingestionUrl = "https://" + result.getString("ingestionEndpoint");
                }

            }
        } catch (Exception ignored) {

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        configCallback.onComplete();
    }
}
