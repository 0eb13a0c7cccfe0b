/*
 * Gathers static helpers for the core: converting XML versions, telling a product directory from a
 * module directory by its meta files, combining scopes, and parsing and evaluating configuration
 * expressions, mappings and maps. Every ConfExprException from Parser is rewrapped as a
 * DorriRiaException configuration problem that quotes the offending text.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfExprException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.Parser;
import dorriria.core.util.NameTemplate;
import dorriria.util.FileUtil;
import dorriria.xml.CmnXml;

import java.io.File;
import java.util.List;

public class DorriRiaUtil
{
	
	public static Version asVersion(CmnXml.Version v)
	{
		return asVersion(v,null);
	}
	/**
	 * A tag wins outright; with neither branch nor revision the default is returned as is, and
	 * otherwise a revision version is built and completed from the default through withDefault.
	 */
	public static Version asVersion(CmnXml.Version v,Version default_)
	{
		String tag=v.getTag();
		if(tag!=null){
			return Version.newTag(tag);
		} else if(v.getBranch()==null && v.getRevision()==null){
			return default_;
		} else {
			Version r=Version.newRevision(v.getBranch(),v.getRevision());
			return r.withDefault(default_);
		}
	}
	
	public static final String FILENAME_CMP_DECL=MetaType.PRODUCT.name;
	public static final String FILENAME_CMP_BUILD=MetaType.PRODUCT_ASSEMBLY.name;
	public static final String FILENAME_MOD_DECL=MetaType.MODULE.name;
	public static final String FILENAME_MOD_BUILD=MetaType.MODULE_BUILD.name;
	
	public static ElementType getElementType(File directory)
		throws DorriRiaException
	{
		// Only the meta subdirectory is inspected; the product files are checked before the module
		// file, so a directory holding both counts as a product, and null means none was found.
		File metaDir=new File(directory,"meta");
		if(new File(metaDir,FILENAME_CMP_DECL).isFile()){
			return ElementType.product;
		} else if(new File(metaDir,"component.xml").isFile()){
			return ElementType.product;
		} else if(new File(metaDir,FILENAME_MOD_DECL).isFile()){
			return ElementType.module;
		} else {
			return null;
		}
	}
	public static ElementType expectElementType(File directory)
		throws DorriRiaException
	{
		ElementType r=getElementType(directory);
		if(r==null){
			throw DorriRiaException.newConfProblem("Not an dorriria directory: "+FileUtil.canonicalFile(directory));
		} else {
			return r;
		}
	}
	
	public static boolean includesScope(Scope a,Scope b){
		if(a==null){
			return false;
		} else {
			return a.includes(b);
		}
	}
	/**
	 * Null acts as no scope, and of two related scopes the one that includes the other is kept;
	 * scopes where neither includes the other raise an Error.
	 */
	public static Scope combineScopes(Scope a,Scope b)
	{
		if(a==null){
			return b;
		}else if(b==null){
			return a;
		}else if(a==b){
			return a;
		}else if(a.includes(b)){
			return a;
		}else if(b.includes(a)){
			return b;
		}else {
			throw new Error("Cannot combine scopes "+a+" and "+b);
		}
	}
	public static Scope getScope(String name,Scope default_)
	{
		Scope r=Scope.get(name);
		if(r==null){
			return default_;
		} else {
			return r;
		}
	}
	
	

	public static boolean evaluateExpr(String expr,ConfMap confs)
		throws DorriRiaException
	{
		ConfExpr r=parseConfExpr(expr);
		return r.evaluate(confs);
	}
	public static ConfMap evaluateMapping(String expr,ConfMap confs)
		throws DorriRiaException
	{
		ConfMapping r=parseMapping(expr);
		return r.evaluate(confs);
	}
	/**
	 * Builds the text '->' followed by the map's string form and parses it, so the map's toString
	 * must yield text the mapping parser accepts; a parse failure becomes an Error.
	 */
	public static ConfMapping newMapping(ConfMap set)
	{
		try {
			return parseMapping("->"+set);
		} catch(DorriRiaException e){
			throw new Error(e); //shouldn't happen
		}
	}
	public static ConfMapping parseMapping(String mapping)
		throws DorriRiaException
	{
		return parseMapping(mapping,ConfMapping.EMPTY);
	}
	/**
	 * A null mapping yields the default instead of being parsed.
	 */
	public static ConfMapping parseMapping(String mapping,ConfMapping default_)
		throws DorriRiaException
	{
		if(mapping==null){
			return default_;
		} else {
			try {
				return Parser.parseConfMapping(mapping);
			} catch(ConfExprException e){
				throw DorriRiaException.newConfProblem("Invalid mapping '"+mapping+"' - "+e.getMessage());
			}
		}
	}
	public static ConfExpr parseConfExpr(String expr)
		throws DorriRiaException
	{
		try {
			return Parser.parseConfExpr(expr);
		} catch(ConfExprException e){
			throw DorriRiaException.newConfProblem("Invalid expr '"+expr+"' - "+e.getMessage());
		}
	}
	public static ConfMap parseConfMap(String confSet)
		throws DorriRiaException
	{
		try{
			return Parser.parseConfMap(confSet);
		} catch(ConfExprException e){
			throw DorriRiaException.newConfProblem("Invalid confs '"+confSet+"' - "+e.getMessage());
		}
	}
	/**
	 * Each property is put only when its conf expression is true for the given configuration; an
	 * invalid expression throws after earlier properties have already been put into r.
	 */
	public static IPropertyMap configureProperties(IPropertyMap r,ConfMap configuration,List<CmnXml.Property> propList)
		throws DorriRiaException
	{
		for(CmnXml.Property p:propList){
			if(evaluateExpr(p.conf,configuration)){
				r.put(p.key,p.getValue());
			}
		}
		return r;
	}
	
	/**
	 * The model answers only 'version' (the version's string form, 'null' if it is null) and
	 * 'confs' when confs is non-null; every other name gets null.
	 */
	public static NameTemplate.Model newNameTemplateModel(final Version version,final ConfMap confs)
	{
		return new NameTemplate.Model(){
			@Override
			public String getValue(String varname){
				if("version".equals(varname)){
					return ""+version;
				} else if(confs!=null && "confs".equals(varname)){
					return confs.asFileTrailingPart();
				} else {
					return null;
				}
			}
		};
	}




}
