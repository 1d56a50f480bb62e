/*
 * Base of the actors: runs a Groovy script file with a Binding that a subclass fills in its bind
 * hook, so the script sees the actor's objects as plain variables.
 */
package net.allevik.actors

class GroovyActor {

  def binding = new Binding()

  /**
   * The hook that a subclass overrides to bind its variables before the script runs.
   */
  def bind() {
  }

  /**
   * Sets each entry as a script variable, as in bind(client: browser).
   */
  def bind(Map variables) {
    variables.each { name, value -> binding.setVariable(name as String, value) }
  }

  /**
   * Calls bind, then evaluates the script with the binding and returns what the script returns.
   */
  def run(File script) {
    bind()
    new GroovyShell(binding).evaluate(script)
  }
}
