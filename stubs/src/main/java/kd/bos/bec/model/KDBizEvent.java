/* Stand-in of the host platform: a business event handed to the event service plug-ins. */
package kd.bos.bec.model;

public class KDBizEvent {
}
