package ca.syberia.web.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Request values set on a bean's properties.
 */
public class AbstractPropertyServletTest
{
    public static class Bean
    {
        private long m_total;

        public void setTotals(int index, long total)
        {
            m_total = total;
        }
    }

    /** An indexed property whose setter takes a long takes a value beyond the range of an int. */
    @Test
    public void indexedLongPropertyTakesValueBeyondIntRange() throws Exception
    {
        Bean bean = new Bean();
        new AbstractPropertyServlet() {}.applyProperty(bean, "!{bean.totals[0]}", new String[] {"3000000000"});
        assertEquals(3000000000L, bean.m_total);
    }
}
