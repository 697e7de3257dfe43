/*
 * Registers one extra file-storage bean per entry of the configured multiple map, during this
 * configuration's post-construct step. For each entry it takes the mapped type and calls the
 * constructor at index 0 of getConstructors(), whose order is unspecified. It passes the
 * properties bound for that entry, then the entry key. It stores the result under a prefixed bean
 * name.
 */
package top.ellenor.springboot.starter.filestorage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map.Entry;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import top.ellenor.filestorage.ext.SrpingBootLocalFileServer;
import top.ellenor.springboot.starter.filestorage.FileStoragePropertie.fileStorageMapping;

@Configuration
@ComponentScan(basePackageClasses = {SrpingBootLocalFileServer.class})
@EnableConfigurationProperties(FileStoragePropertie.class)
public class FileStorageConfiguration implements BeanPostProcessor {
	
	private static final Logger log = LoggerFactory.getLogger(FileStorageConfiguration.class);
	
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private Environment environment;

	@Autowired
	FileStoragePropertie fileStoragePropertie;
	
	@PostConstruct
	public void postConstruct() throws IllegalAccessException, InvocationTargetException, InstantiationException {
		
		// Only works when the context is configurable; otherwise this cast throws
		// ClassCastException.
		ConfigurableApplicationContext context = (ConfigurableApplicationContext) applicationContext;
		
		Iterator<Entry<String, fileStorageMapping>> iterator = fileStoragePropertie.getMultiple().entrySet().iterator();
		while(iterator.hasNext()) {
			
			Entry<String, fileStorageMapping> entry = iterator.next();
			String key = entry.getKey();
			fileStorageMapping value = entry.getValue();

			//得到配置指定的多数据源类型
			Class clz = value.getType();
			//只取第一个构造函数
			Constructor<?> con = clz.getConstructors()[0];
			
			// registerSingleton adds an already-built instance; Spring runs no initialization
			// callbacks on it and throws if the name is already taken.
			DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) context.getBeanFactory();
			
			// For key "local", the bean name is "FileStoragekey_local" and properties under
			// filestorage.multiple.local are bound to the constructor's first parameter type, or
			// null when nothing binds; the constructor must accept exactly that object and a
			// String.
			beanFactory.registerSingleton(FileStorageConstants.FILESTORAGEKEY + key,con.newInstance(
					Binder.get(environment).bind("filestorage.multiple." + key, con.getParameterTypes()[0]).orElse(null),
					key));
		}
	}

}
