package cn.bravalin.insaits2.utils;

import android.content.Context;

import cn.bravalin.insaits2.common.Constant;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Makes the TransferUtility of an upload. Its S3 client signs with Cognito identity-pool credentials
 * (COGNITO_POOL_ID) and, like the Cognito client, talks to the endpoint named by the system property
 * {@link #ENDPOINT_PROPERTY} (the S3 stand-in stubs/s3_server.py on this machine); with an endpoint of
 * its own, S3 is addressed path-style (endpoint/bucket/key).
 */
public class AwsUtil {
    public static final String ENDPOINT_PROPERTY = "insaits.s3.url";
    public static final String DEFAULT_ENDPOINT = "http://127.0.0.1:8091";

    public static TransferUtility getTransferUtility(Context context) {
        // The application context keeps the utility and the credentials cache from holding the
        // calling activity.
        Context appContext = context.getApplicationContext();
        // Read on every call, so setting the property affects only utilities made afterwards.
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
        // Regions.fromName throws for an unknown name, so BUCKET_REGION must be a valid region
        // name.
        Region region = Region.getRegion(Regions.fromName(Constant.BUCKET_REGION));

        AmazonCognitoIdentityClient cognitoClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        cognitoClient.setRegion(Region.getRegion(Regions.fromName(Constant.COGNITO_POOL_REGION)));
        // The endpoint is set after the region because setRegion resets the endpoint to the
        // region's default. The same order applies to the S3 client below.
        cognitoClient.setEndpoint(endpoint);
        // The Cognito client passed in carries the endpoint, so credentials are fetched from there
        // as well.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(appContext,
                null, Constant.COGNITO_POOL_ID, null, null, cognitoClient, null);

        AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setRegion(region);
        s3Client.setEndpoint(endpoint);
        // Puts the bucket in the path instead of in the endpoint's host name.
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return new TransferUtility(s3Client, appContext);
    }
}
