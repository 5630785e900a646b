/*
 * Lists three sender states: none, request generated and certificate paired.
 */
package cz.i.jcrypta.profile;

public enum SenderState {

	NONE, REQUEST_GENERATED, CERTIFICATE_PAIRED;

}
