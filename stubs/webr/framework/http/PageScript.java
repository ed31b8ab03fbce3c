/*
 * Stand-in for the maker's web framework (webr): the small script served with each page. It
 * sends a page action (a click on a button or a javascript: link with a "cn", Enter in an input
 * with a "cn", a change of a combobox) with the element's cn, its p0, p1... values and the values
 * of all named inputs, and applies the answer: messages, re-rendered components, script to
 * evaluate, redirects. It also turns each "combobox" element into a select filled from its hidden
 * option list (cr.findGlobal(id).update(options)).
 */
package webr.framework.http;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import webr.framework.url.UrlUtil;

public final class PageScript {
  private PageScript() {
  }

  private static final String SCRIPT = String.join("\n",
      "(function(){",
      "var W=window.webr={w:\"%s\",url:\"%s\"};",
      "function q(s){return Array.prototype.slice.call(document.querySelectorAll(s));}",
      "function byCn(id){return q('[cn]').filter(function(e){return e.getAttribute('cn')==id;})[0];}",
      "function msg(t,x){var d=document.getElementById('webr-messages'),e=document.createElement('div');",
      " e.className='webr-'+t;e.style.color=t=='error'?'#b00':'#060';e.textContent=x;d.appendChild(e);",
      " setTimeout(function(){e.remove();},10000);}",
      "W.send=function(el,ev){var f=new URLSearchParams();f.append('w',W.w);f.append('cn',el.getAttribute('cn'));f.append('ev',ev);",
      " for(var i=0;el.hasAttribute('p'+i);i++)f.append('p'+i,el.getAttribute('p'+i));",
      " q('input[name],select[name],textarea[name]').forEach(function(i){if((i.type!='checkbox'&&i.type!='radio')||i.checked)f.append(i.name,i.value);});",
      " if(el.hasAttribute('_valueId'))f.append(el.getAttribute('cn'),el.getAttribute('_valueId'));",
      " fetch(W.url,{method:'POST',body:f,credentials:'same-origin'}).then(function(r){return r.json();}).then(W.apply,function(e){msg('error',String(e));});};",
      "W.apply=function(cs){cs.forEach(function(c){",
      " if(c.type=='info'||c.type=='error')msg(c.type,c.text);",
      " else if(c.type=='refresh'){var e=document.getElementById(c.id);if(e){e.outerHTML=c.html;init();}}",
      " else if(c.type=='eval')(0,eval)(c.text);",
      " else if(c.type=='redirect')location.href=c.text;});};",
      "window.cr={findGlobal:function(id){var d=byCn(id);return {update:function(a){if(!d)return;",
      " var s=document.createElement('select'),v=d.getAttribute('_valueId')||'',o=d.querySelector('select');",
      " a.forEach(function(x){var op=document.createElement('option');op.value=x.id;op.text=x.text;op.selected=x.id==v;s.appendChild(op);});",
      " if(o)o.remove();d.appendChild(s);s.onchange=function(){d.setAttribute('_valueId',s.value);W.send(d,'change');};}};}};",
      "window.regCC2=function(el,e){e.stopPropagation();return false;};",
      "function init(){q('div.combobox').forEach(function(d){var l=d.querySelector('.comboboxList');if(l&&!d.querySelector('select'))(0,eval)(l.textContent);});}",
      "document.addEventListener('click',function(e){var el=e.target.closest&&e.target.closest('button[cn],a[cn]');if(!el)return;",
      " if(el.tagName=='A'&&!/^javascript:/.test(el.getAttribute('href')||''))return;e.preventDefault();W.send(el,'click');});",
      "document.addEventListener('keydown',function(e){var el=e.target;if(e.key=='Enter'&&el.tagName=='INPUT'&&el.hasAttribute('cn')){e.preventDefault();W.send(el,'enter');}});",
      "if(document.readyState=='loading')document.addEventListener('DOMContentLoaded',init);else init();",
      "})();");

  /** The script element for a page built by the given controller (its window and action address). */
  public static String scriptTag(TemplateActionController action) {
    String window = action == null ? "" : action.getWindowId();
    String url = UrlUtil.getBasePath() + "page/" + UrlUtil.encode(action == null ? "" : action.getTemplateName()) + "/action";
    return "<script>\n" + String.format(SCRIPT, JsStringUtil.stringLiteral(window), JsStringUtil.stringLiteral(url)) + "\n</script>\n";
  }
}
