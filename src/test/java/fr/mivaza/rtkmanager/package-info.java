/** Le TLS du JDK pour tous les tests : Conscrypt casse son initialisation (serveur de mise à jour). */
@ConscryptMode(ConscryptMode.Mode.OFF)
package fr.mivaza.rtkmanager;

import org.robolectric.annotation.ConscryptMode;
