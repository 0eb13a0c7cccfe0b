/*
 * Base helper that sets up the XML build context of an element and lets each subclass decide which
 * kind of build plugin definition it creates.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMapping;
import dorriria.xml.CmnXml;

import java.util.List;

public abstract class ProjectHelper<X extends CmnXml.DorriRiaRoot> {

	final public DorriRiaContextOfXml contextOfBuild;

	final Element element;
	
	public ProjectHelper(Element element) throws DorriRiaException {
		
		
		// install the context
		DorriRiaContextOfXml.Type type;
		// A module gets the module-build context type; any other element gets product assembly.
		if  ( element instanceof Module ) 
			type = DorriRiaContextOfXml.Type.module_build;
		else
			type = DorriRiaContextOfXml.Type.product_assembly;
			
		// The context is created only if the element's meta directory has the file for that type;
		// otherwise contextOfBuild stays null and callers must allow for that.
		if ( element.META.getMetaDir().hasFile(type.metaType) )
			contextOfBuild = new DorriRiaContextOfXml(element, type);
		else
			contextOfBuild = null;
		
		
		
		this.element = element;

	}


	abstract public BuildPluginDef newBuildPluginDef(Module module, ConfMapping mapping, List<CmnXml.Property> props);

}
