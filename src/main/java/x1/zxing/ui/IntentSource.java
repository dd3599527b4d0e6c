/*
 * Four package-private constants naming where an intent came from, NONE included.
 */
package x1.zxing.ui;

enum IntentSource {
	NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
