<%@ taglib uri="http://cj.com/ajax" prefix="ajax" %><ajax:toAjax tagName="greeting" contentType="true" cond="${param.cond != 'false'}">
	<p>Hello, ${param.name}!</p>
</ajax:toAjax>