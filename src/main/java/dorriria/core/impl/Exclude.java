/*
 * Decides whether a KeyE is excluded by a list of rules, each holding five wildcard patterns over
 * org, name, tag, branch and revision. A key is excluded when any rule matches, and a rule matches
 * only when all its relevant patterns match. NONE and ALL are sentinels that union and
 * intersection recognise by identity, so another exclude with no rules or a catch-all rule is
 * handled as an ordinary list.
 */
package dorriria.core.impl;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;
import dorriria.xml.CmnXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Exclude
{
	public static final Exclude NONE=new Exclude(CollectionUtil.EMPTY_LIST);
	public static final Exclude ALL=newExclude(Rule.ALL);
	
	public static Exclude newExclude(List<CmnXml.SelectWithSource> xml)
	{
		if(xml.size()==0){
			return NONE;
		} else {
			Collection<Rule> r=new ArrayList<>(xml.size());
			for(CmnXml.SelectWithSource x:xml){
				r.add(new Rule(x));
			}
			return new Exclude(r);
		}
	}
	public static Exclude newExclude(Rule... rules)
	{
		if(rules.length==0){
			return NONE;
		} else {
			return new Exclude(CollectionUtil.newImmutableList(rules));
		}
	}
	
	public static Exclude union(Exclude a,Exclude b)
	{
		// ALL absorbs everything and NONE adds nothing; otherwise the rule lists are concatenated
		// with a's rules first.
		if(a==ALL || b==ALL){
			return ALL;
		}else if(a==NONE){
			return b;
		}else if(b==NONE){
			return a;
		} else {
			List<Rule> l=new ArrayList<>(a.rules.size()+b.rules.size());
			l.addAll(a.rules);
			l.addAll(b.rules);
			return new Exclude(l);
		}
	}
	public static Exclude intersection(Exclude a,Exclude b)
	{
		// Only cases involving NONE or ALL are handled; two ordinary excludes raise an Error.
		if(a==NONE || b==NONE){
			return NONE;
		}else if(a==ALL){
			return b;
		}else if(b==ALL){
			return a;
		} else {
			throw new Error("General intersection of excludes not currently supported");
		}
	}
	
	/**
	 * <p>
	 * Matches if <b>any</b> pattern match.<br>
	 * An empty exclusion will NEVER exclude a component, rather than ALWAYs exclude components.
	 * </p>
	 */
	private final Collection<Rule> rules;

	private Exclude(Collection<Rule> rules)
	{
		this.rules=rules;
	}

	public boolean match(KeyE key)
	{
		for(Rule r:rules){
			if(r.match(key)){
				return true;
			}
		}
		return false;
	}
	public String toString()
	{
		if(this==ALL){
			return "*";
		} else {
			return StringUtil.join(" && ",rules);
		}
	}

	public static class Rule
	{
		private static final Rule ALL=new Rule(null,null,null,null,null);
	
		final Pattern org;
		final Pattern name;
		final Pattern tag;
		final Pattern branch;
		final Pattern revision;
	
		public Rule(String org,String name,String tag,String branch,String revision)
		{
			this.org=Pattern.compile(org);
			this.name=Pattern.compile(name);
			this.tag=Pattern.compile(tag);
			this.branch=Pattern.compile(branch);
			this.revision=Pattern.compile(revision);
		}
		private Rule(CmnXml.SelectWithSource pattern)
		{
			this(pattern.org,pattern.name,pattern.getTag(),pattern.branch,pattern.revision);
		}
		/**
		 * Tag versions are tested against the tag pattern only, other versions against both the
		 * branch and revision patterns.
		 */
		private boolean match(KeyE key)
		{
			if(!org.matches(key.org)){
				return false;
			}
			if(!name.matches(key.name)){
				return false;
			}
			Version v=key.version;
			if(v.isTag()){
				if(!tag.matches(v.getTag())){
					return false;
				}		
			} else {
				if(!branch.matches(v.getBranch())){
					return false;
				}
				if(!revision.matches(v.getRevision())){
					return false;
				}
			}
			return true;
		}
		/**
		 * Patterns that are Pattern.ALL are left out, so the catch-all rule prints as an empty
		 * string.
		 */
		public String toString()
		{
			StringBuilder r=new StringBuilder();
			if(Pattern.ALL!=org){
				r.append("org=/"+org+"/ ");
			}
			if(Pattern.ALL!=name){
				r.append("name=/"+name+"/ ");
			}
			if(Pattern.ALL!=tag){
				r.append("tag=/"+tag+"/ ");
			}
			if(Pattern.ALL!=branch){
				r.append("branch=/"+branch+"/ ");
			}
			if(Pattern.ALL!=revision){
				r.append("revision=/"+revision+"/ ");
			}
			return r.toString();
		}
	}
	
	private static class Pattern
	{
		public static final Pattern ALL=compile("*");
		private final boolean negative;
		private final java.util.regex.Pattern regexp;

		private Pattern(boolean negative,java.util.regex.Pattern regexp)
		{
			this.regexp=regexp;
			this.negative=negative;
		}
		public boolean matches(String s)
		{
			boolean r=regexp.matcher(s).matches();
			if(negative){
				r=!r;
			}
			return r;
		}		

		/**
		 * A null pattern means match-all. A leading '!' inverts the result, and the rest becomes a
		 * regex that must match the whole string.
		 */
		public static Pattern compile(String pattern)
		{
			if(pattern==null){
				return ALL;
			}
			pattern=pattern.trim();
			boolean negative=pattern.startsWith("!");
			if(negative){
				pattern=pattern.substring(1);
			}
			// Dots are escaped before '*' becomes '.*', since the other order would escape the
			// dots just inserted. For example, '1.*' becomes '1\..*', which matches '1.2' but not
			// '12'. Other regex characters pass through unchanged.
			String regex=pattern.replaceAll("\\.","\\\\.").replaceAll("\\*",".*");
			return new Pattern(negative,java.util.regex.Pattern.compile(regex));
		}
		public String toString()
		{
			return (negative?"!":"")+regexp.pattern();
		}
	}
}
