/*
 * Loads the class named by a system property, which has a built-in default, and creates it through
 * its first no-argument constructor even if that constructor is private. It then asks that object
 * for a factory for the URL. The class must implement SocketFactoryProvider; the method returns
 * null when the class has no such constructor.
 */
package app.net;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public class SocketFactoryLoader
{
  public static SSLSocketFactory loadFactory(URL url) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException
  {
    for (Constructor constructor : Class.forName(System.getProperty("ZaldarelCustomSSLSocketFactory.implementation.class.name", "com.zaldarel.common.net.BouncyCastleSSLSocketFactory")).getDeclaredConstructors())
    {
      if (constructor.getGenericParameterTypes().length == 0)
      {
        constructor.setAccessible(true);

        return ((SocketFactoryProvider) constructor.newInstance()).createFactory(url);
      }
    }

    return null;
  }
}
