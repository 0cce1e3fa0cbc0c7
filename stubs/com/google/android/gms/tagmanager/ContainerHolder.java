// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.ContainerHolder; the served
// play-services-analytics 8.4.0 clashes with play-services-base 16). The caller reads only the
// status, through the real Result interface.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

public interface ContainerHolder extends Result {
}
