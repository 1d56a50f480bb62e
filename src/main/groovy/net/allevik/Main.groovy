/*
 * The launcher: 'actor SCRIPT.groovy' runs an actor script with a headless browser bound as
 * client, and 'run PAGE.html [SECTION [continue]]' prints the section elements of a stored page.
 */
package net.allevik

import net.allevik.actors.HtmlunitActor

class Main {
    static void main(String[] args) {
        switch (args ? args[0] : null) {
            case 'actor':
                new HtmlunitActor().run(new File(args[1]))
                break
            case 'run':
                Run.file(new File(args[1]), System.out)
                        .selection(args.length > 2 ? args[2] : null, args.length > 3 && args[3] == 'continue')
                break
            default:
                System.err.println('usage: actor SCRIPT.groovy | run PAGE.html [SECTION [continue]]')
                System.exit(1)
        }
    }
}
