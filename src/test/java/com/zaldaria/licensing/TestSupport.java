/*
 * Test helpers that start a Host running the library as plugin PLUGIN_KEY, make RSA keys and sign
 * RS256 tokens with them, and register fake licences in front of the host's own services. Tests
 * call startHost first; registerLicense and send then work against that running host. Tokens
 * signed here are used both where they should verify, against a provider given the matching public
 * key, and where the service is expected to refuse them.
 */
package com.zaldaria.licensing;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import standin.Host;

/**
 * Starts the stand-in host with the library as the plugin PLUGIN_KEY, signs tokens with keys made
 * here (which the service's own keys never verify), and hands in licences that only tests may give.
 */
public final class TestSupport {
    public static final String PLUGIN_KEY = "com.example.licensed";
    /**
     * Plugin information parameter that carries a release date token; tests put it into a plugin's
     * parameters.
     */
    public static final String RELEASE_DATE = "x-zaldaria-release-date";

    private TestSupport() {
    }

    public static Host startHost(LicenseHandler licenseHandler) throws Exception {
        Host host = new Host(PLUGIN_KEY, "Licensed Plugin", Map.of(), licenseHandler);
        // Port 0 asks for any free port; send reads back the chosen one through getPort.
        host.start(0);
        return host;
    }

    public static RSAKey newKey() throws Exception {
        // Each call gives a fresh 2048-bit pair, so tokens signed with one key do not verify under
        // another.
        return new RSAKeyGenerator(2048).generate();
    }

    public static String sign(RSAKey key, JWTClaimsSet claims) throws Exception {
        // The header names RS256, the only algorithm verify accepts.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    public static JWTClaimsSet.Builder licenceClaims(String plugin, Date expiry) {
        // Claims for an ANNUAL licence with 14 grace days, unlimited users (-1) and data centre
        // on; the returned builder lets tests override single claims, as they do with type and
        // graceDays.
        return new JWTClaimsSet.Builder().claim("plugin", plugin).claim("type", "ANNUAL").expirationTime(expiry)
                .claim("graceDays", 14).claim("userCount", -1).claim("dataCentre", true);
    }

    /** Registers a plugin manager that outranks the host's, answering this licence (or none for null). */
    public static ServiceRegistration<PluginLicenseManager> registerLicense(Host host, PluginLicense license) {
        // A null licence yields Option.none(); the lambda captures the licence, so each
        // registration always answers the same fixed value.
        PluginLicenseManager manager = () -> license == null ? Option.none() : Option.some(license);
        // Ranking 1 beats the default ranking 0 of a service registered without one, so lookups
        // that take the highest-ranked service pick this manager until it is unregistered.
        return host.getSystemBundleContext().registerService(PluginLicenseManager.class, manager,
                new Hashtable<>(Map.of(Constants.SERVICE_RANKING, 1)));
    }

    public static HttpResponse<String> send(Host host, String user, String pathAndQuery, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + pathAndQuery));
        if (user != null) {
            // Basic credentials with an empty password, the user followed by a colon; a null user
            // sends no header, making the request anonymous.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (form != null) {
            // A form turns the request into a urlencoded POST; without one it stays a GET.
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Component names match the PluginLicense getters, so the record's accessors implement those
     * interface methods directly.
     */
    public record License(String getRawLicense, String getPluginKey, boolean isValid, boolean isEvaluation, boolean isDataCenter,
                          Option<LicenseError> getError, Option<DateTime> getMaintenanceExpiryDate) implements PluginLicense {
    }

    /**
     * Same naming trick for a product licence view with only a type name, an unlimited flag and a
     * user count.
     */
    public record ProductLicense(String getLicenseTypeName, boolean isUnlimitedNumberOfUsers, int getNumberOfUsers)
            implements SingleProductLicenseDetailsView {
    }
}
