// Stand-in for ksoap2's HttpsServiceConnectionSE (not served): the app imports it but never uses
// it; HttpsTransportSE opens its own connection.
package org.ksoap2.transport;

public class HttpsServiceConnectionSE {
}
