// MD5 message digest (RFC 1321) for the login pages: hex_md5(text) gives the
// digest of the UTF-8 bytes of text as 32 lower case hex digits, the form
// that the server's SecurityUtils.md5encode gives.

function hex_md5(text)
{
  var bytes = md5_utf8_bytes(text);
  var words = md5_words(bytes);
  var state = md5_blocks(words, bytes.length);
  var hex = "";
  for (var i = 0; i < 4; i++)
  {
    for (var j = 0; j < 4; j++)
    {
      var b = (state[i] >>> (8 * j)) & 0xff;
      hex += (b < 16 ? "0" : "") + b.toString(16);
    }
  }
  return hex;
}

function md5_utf8_bytes(text)
{
  var utf8 = unescape(encodeURIComponent(String(text)));
  var bytes = [];
  for (var i = 0; i < utf8.length; i++)
  {
    bytes.push(utf8.charCodeAt(i) & 0xff);
  }
  return bytes;
}

// Little-endian 32 bit words of the padded message.
function md5_words(bytes)
{
  var length = bytes.length;
  var padded = bytes.slice(0);
  padded.push(0x80);
  while (padded.length % 64 != 56)
  {
    padded.push(0);
  }
  var bits = length * 8;
  for (var i = 0; i < 8; i++)
  {
    padded.push(i < 4 ? (bits >>> (8 * i)) & 0xff : (i == 4 ? Math.floor(length / 0x20000000) & 0xff : 0));
  }
  var words = [];
  for (var j = 0; j < padded.length; j += 4)
  {
    words.push(padded[j] | (padded[j + 1] << 8) | (padded[j + 2] << 16) | (padded[j + 3] << 24));
  }
  return words;
}

var MD5_SHIFTS = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21];

function md5_blocks(words, length)
{
  var k = [];
  for (var i = 0; i < 64; i++)
  {
    k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
  }
  var a0 = 0x67452301, b0 = 0xefcdab89 | 0, c0 = 0x98badcfe | 0, d0 = 0x10325476;
  for (var block = 0; block < words.length; block += 16)
  {
    var a = a0, b = b0, c = c0, d = d0;
    for (var n = 0; n < 64; n++)
    {
      var f, g;
      if (n < 16)
      {
        f = (b & c) | (~b & d);
        g = n;
      }
      else if (n < 32)
      {
        f = (d & b) | (~d & c);
        g = (5 * n + 1) % 16;
      }
      else if (n < 48)
      {
        f = b ^ c ^ d;
        g = (3 * n + 5) % 16;
      }
      else
      {
        f = c ^ (b | ~d);
        g = (7 * n) % 16;
      }
      var shift = MD5_SHIFTS[(n >> 4) * 4 + (n % 4)];
      var sum = (a + f + k[n] + words[block + g]) | 0;
      var rotated = (sum << shift) | (sum >>> (32 - shift));
      a = d;
      d = c;
      c = b;
      b = (b + rotated) | 0;
    }
    a0 = (a0 + a) | 0;
    b0 = (b0 + b) | 0;
    c0 = (c0 + c) | 0;
    d0 = (d0 + d) | 0;
  }
  return [a0, b0, c0, d0];
}
