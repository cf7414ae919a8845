/*
 * Guice bindings that create the startup, piezometry and ping controllers eagerly when the
 * injector is built.
 */
package controllers

import com.google.inject.AbstractModule
import ping.PingController

class Module extends AbstractModule {

  override def configure() = {
    bind(classOf[OnStartupModule]).asEagerSingleton()
    bind(classOf[PiezometryController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
  }

}
