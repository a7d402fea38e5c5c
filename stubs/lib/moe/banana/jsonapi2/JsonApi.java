// Stand-in for moe.banana.jsonapi2.JsonApi of the moshi-jsonapi library (JSON:API for Moshi):
// names the JSON:API "type" a resource class is read from and written as.
package moe.banana.jsonapi2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonApi {
    String type();
}
