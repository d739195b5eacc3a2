/** The JDK's TLS serves the site stand-in over https inside the tests' JVM, so Robolectric does not
 *  put Conscrypt in front of it. */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.norrotra.ayar;

import org.robolectric.annotation.ConscryptMode;
