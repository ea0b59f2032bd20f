/**
 * Signal used to abort a function because the applet has been
 * stopped. It carries no information.
 */
class AppletStoppedException extends Exception {}
