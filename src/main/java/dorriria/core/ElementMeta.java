/*
 * Describes an element's metadata: its meta directory, meta and element types, mode, parsed main
 * XML and source or external flags. It also offers a check step and lookup of a named
 * configuration XML.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.impl.DorriRiaMode;
import dorriria.xml.CmnXml;

public interface ElementMeta {

    public MetaDir getMetaDir();

    public void check() throws DorriRiaException;

    public MetaType getMetaType();

    public ElementType getElementType();

    public DorriRiaMode getMode();

    public CmnXml.DorriRiaElement expectMainXml();

    public boolean isSource();

    public boolean isExternal();

    CmnXml.Configuration getConfXml(String name) throws DorriRiaException;
}
