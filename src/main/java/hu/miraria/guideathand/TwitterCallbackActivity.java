package hu.miraria.guideathand;

/**
 * Receives the app:// callback URLs that web pages navigate to.
 */
public class TwitterCallbackActivity extends GAHActivity {
}
