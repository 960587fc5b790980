/*
 * Server stand-in (see StubServer): commands of one part of the app.
 */
package stubserver;

class ProjectCommands {

    static void register(StubServer server) {
    }
}
