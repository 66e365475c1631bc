// Stand-in for the Facebook Audience Network SDK (not served): an ad unit as the listener sees it.
package com.facebook.ads;

public interface Ad {
}
